/*
 * Defines a read-only, parallel-safe sandbox tool whose schema takes a required path and an
 * optional byte offset and limit. Execution runs readFile with the arguments and the runner's
 * workspace on the IO dispatcher, inside the context's sandbox runner. Observations yield at most
 * one entry: the result's content as a file place, and only when ok holds, the path is not among
 * the log's written paths and content is present.
 */
package com.dradedex.agent.core.cap.sandbox

import com.dradedex.agent.core.observation.Place
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Concurrency
import com.dradedex.agent.core.tool.EvidenceLog
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.int
import com.dradedex.agent.core.tool.int_
import com.dradedex.agent.core.tool.str

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

object ReadFile : SandboxTool {
    override val verb = Verb.ReadFile
    override val label = "读文件"
    override val risk = Risk.Read
    override val concurrency = Concurrency.ParallelSafe
    override val def = ToolDef(
        name = "read_file",
        description = Prompts.tool("read_file"),
        properties = mapOf(
            "path" to str("Sandbox path, absolute or relative to /workspace."),
            "offset" to int("Byte offset to start at (default 0).", 0),
            "limit" to int_("Bytes to read, 1-262144 (default 65536).", 1, 262144),
        ),
        required = listOf("path"),
    )

    /**
     * The non-null assertion throws a NullPointerException when the context has no sandbox runner,
     * and the runner's second lambda parameter is ignored.
     */
    override suspend fun execute(a: Args, ctx: ToolContext) =
        ctx.sandboxRunner!!.run { ws, _ -> withContext(Dispatchers.IO) { readFile(a, ws) } }

    override fun observations(o: JsonObject, r: ToolExecution, log: EvidenceLog) = listOfNotNull(
        // No readback of a path this run has already written.
        if (ok(r) && res(r, "path") !in log.writtenPaths)
            res(r, "content")?.output(Place.file("read_file ${res(r, "path")}"))
        else null,
    )
}
