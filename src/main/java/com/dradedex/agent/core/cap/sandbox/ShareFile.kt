/*
 * Declares the share_file sandbox tool. Its schema requires path and allows an optional name, and
 * execution passes the arguments, with the current workspace, to the sandbox runner's shareFile.
 * Logs record the raw path argument, and a successful run adds one observation naming the savedAs
 * result.
 */
package com.dradedex.agent.core.cap.sandbox

import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.EvidenceLog
import com.dradedex.agent.core.tool.argStr
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import kotlinx.serialization.json.JsonObject

/** Exports a file out of the sandbox workspace. */
internal object ShareFile : SandboxTool {
    override val verb = Verb.ShareFile
    override val label = "导出文件"
    override val risk = Risk.Write
    override val logged = true
    override val wideTarget = true
    /**
     * Only path is in the required list, so callers may omit name.
     */
    override val def =
        ToolDef(
            "share_file", Prompts.tool("share_file"),
            mapOf(
                "path" to str("Sandbox path of the file under /workspace."),
                "name" to str("Optional file name to save as (default: the file's own name)."),
            ), listOf("path"),
        )

    /**
     * Needs ctx.sandboxRunner to be set; the !! throws if it is null.
     */
    override suspend fun execute(args: Args, ctx: ToolContext) =
        ctx.sandboxRunner!!.run { tools, ws, _ -> tools.shareFile(args, ws) }

    override fun logTarget(input: JsonObject, execution: ToolExecution, ctx: ToolContext) =
        argStr(input, "path")

    /**
     * A failed execution yields an empty list, and a successful one yields a single output entry.
     */
    override fun observations(input: JsonObject, execution: ToolExecution, log: EvidenceLog) =
        listOfNotNull(if (ok(execution)) output("share_file 已存到 ${res(execution, "savedAs")}") else null)
}
