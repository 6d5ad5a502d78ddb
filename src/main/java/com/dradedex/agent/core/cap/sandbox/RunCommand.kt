package com.dradedex.agent.core.cap.sandbox

import com.dradedex.agent.core.observation.Observation
import com.dradedex.agent.core.observation.Place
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
import com.dradedex.agent.core.tool.int_
import com.dradedex.agent.core.tool.str
import kotlinx.serialization.json.JsonObject

/** run_command: a shell command in the conversation's /workspace. */
object RunCommand : SandboxTool {
    override val verb = Verb.RunCommand
    override val label = "运行命令"
    override val risk = Risk.Write
    override val logged = true
    override val def = ToolDef(
        name = "run_command",
        description = Prompts.tool("run_command"),
        properties = mapOf(
            "command" to str("Shell command line, run with /bin/sh -c."),
            "timeoutSec" to int_("Time limit in seconds, 1-600 (default 60). The command is stopped when it runs out.", 1, 600),
            "network" to bool("Run with network access (only when the user allowed it)."),
            "cwd" to str("Working directory under /workspace (default /workspace)."),
        ),
        required = listOf("command"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution =
        ctx.sandboxRunner!!.run { ws, _ -> runCommand(a, ws) }

    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext) = argStr(o, "command")

    override fun observations(o: JsonObject, r: ToolExecution, log: EvidenceLog): List<Observation> =
        listOfNotNull(res(r, "output")?.output(Place.command(argStr(o, "command")?.take(100) ?: "")))
}

/** run_bundled_script: a script shipped with a skill, at /opt/hana/skills/<skill>/scripts. */
object RunBundledScript : SandboxTool {
    override val verb = Verb.RunBundledScript
    override val label = "运行技能脚本"
    override val risk = Risk.Write
    override val logged = true
    override val def = ToolDef(
        name = "run_bundled_script",
        description = Prompts.tool("run_bundled_script"),
        properties = mapOf(
            "skill" to str("The skill folder the script belongs to."),
            "script" to str("The script's file name in the skill's scripts folder."),
            "args" to com.dradedex.agent.core.tool.strArray("Arguments passed to the script.", 50),
            "timeoutSec" to int_("Time limit in seconds, 1-600 (default 60).", 1, 600),
        ),
        required = listOf("skill", "script"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution =
        ctx.sandboxRunner!!.run { ws, _ -> runScript(a, ws) }

    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext) =
        "${argStr(o, "skill")}/${argStr(o, "script")}"

    override fun observations(o: JsonObject, r: ToolExecution, log: EvidenceLog): List<Observation> =
        listOfNotNull(res(r, "output")?.output(Place.command("${argStr(o, "skill")}/${argStr(o, "script")}")))
}
