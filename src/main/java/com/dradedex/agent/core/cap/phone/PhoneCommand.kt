package com.dradedex.agent.core.cap.phone

import com.dradedex.agent.core.observation.Untrusted
import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.uistate.screen
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Runs a raw Android shell command on the phone. Commands that a dedicated phone tool
 * covers are refused once and steered towards that tool.
 */
object PhoneCommand : PhoneTool {
  override val verb = Verb.PhoneCommand
  override val risk = Risk.Write
  override val offScreen = true
  override val label = "系统命令"
  override val def = ToolDef(
    name = "phone_system_command",
    description = Prompts.tool("phone_system_command"),
    parameters = mapOf("command" to str("Android shell command. HANA_DISPLAY_ID is the current task's virtual display ID.")),
    required = listOf("command"))

  /** Consecutive non-zero exits after which the "failed again" hint is added. */
  private const val REPEATED_FAILURES = 2

  override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
    val command = args.str("command", max = 4000)!!
    val phone = ctx.phone

    // Refuse before running when the command has a dedicated tool and was not steered yet.
    val steered = CommandSteer.purpose(command)
    if (CommandSteer.refuses(steered, phone.commandSteered)) {
      return ToolExecution(buildJsonObject {
        put("ok", false)
        put("error", "use_phone_tool")
        put("hint", Feedback.format("system_command.refused", "use" to Feedback.get(steered!!.feedbackKey)))
      })
    }

    // Returns before the failure counter is touched, so a missing open app never counts as a
    // failed command.
    val result = ctx.screen.systemCommand(command) ?: return fail("no_app_open")

    // Resets on exit code 0 and counts up otherwise, so the hint below needs two failures in a
    // row. For example, fail, fail gives 2 and the hint; fail, succeed, fail gives only 1.
    phone.commandFailures = if (result.exitCode == 0) 0 else phone.commandFailures + 1
    // Set only after a steered command has actually run; the refusal path above returns before
    // reaching this.
    if (steered != null) phone.commandSteered = true

    val notices = listOfNotNull(
      steered?.let { Feedback.get(it.feedbackKey) },
      Feedback.get("system_command.failed_again").takeIf { phone.commandFailures >= REPEATED_FAILURES },
    )
    return ToolExecution(buildJsonObject {
      put("ok", result.exitCode == 0)
      put("exitCode", result.exitCode)
      // Output is capped at 65536 inside the untrusted wrapper.
      put("output", Untrusted.wrapWithin(result.output, 65536))
      if (notices.isNotEmpty()) put("hint", notices.joinToString(" "))
    })
  }
}
