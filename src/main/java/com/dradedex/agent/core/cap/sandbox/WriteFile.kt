/*
 * Defines a sandbox tool that writes text to a file under /workspace, either replacing the file or
 * appending to it. The sandbox runner performs the write, and observations then reads the path,
 * bytesWritten and size result fields to build the agent's output line.
 */
package com.dradedex.agent.core.cap.sandbox

import com.dradedex.agent.core.observation.Observation
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.EvidenceLog
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.argStr
import com.dradedex.agent.core.tool.bool
import com.dradedex.agent.core.tool.str

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * 写入沙盒文件(覆盖或追加).
 *
 * logTarget 取 path.仅在写成功后入账 writtenPaths.
 */
object WriteFile : SandboxTool {
    override val verb = Verb.WriteFile
    override val label = "写文件"
    override val risk = Risk.Write
    override val logged = true
    override val wideTarget = true
    override val def = ToolDef(
        name = "write_file",
        description = Prompts.tool("write_file"),
        properties = mapOf(
            "path" to str("Sandbox path under /workspace, absolute or relative."),
            "content" to str("The text to write, at most 1 MB."),
            "append" to bool("Append instead of replacing (default false).")),
        required = listOf("path", "content"),
    )

    /**
     * The !! throws a NullPointerException if the context has no sandbox runner. The blocking
     * writeFile call runs on Dispatchers.IO inside tree.shared.
     */
    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution =
        ctx.sandboxRunner!!.run { ws, _ ->
            tree.shared { withContext(Dispatchers.IO) { writeFile(args, ws) } }
        }

    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext) = argStr(o, "path")

    /**
     * A failed execution returns an empty list, so it yields neither a log entry nor any output
     * text.
     */
    override fun observations(o: JsonObject, r: ToolExecution, log: EvidenceLog): List<Observation> {
        if (!r.ok()) return emptyList()
        r.res("path")?.let { log.writtenPaths += it }
        // If res returns null for a missing key, the template prints the word null in that spot.
        return listOf(output("write_file 写入 ${r.res("path")}(${r.res("bytesWritten")} 字节,文件现为 ${r.res("size")} 字节)"))
    }
}
