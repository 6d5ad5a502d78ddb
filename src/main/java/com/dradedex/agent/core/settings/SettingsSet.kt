package com.dradedex.agent.core.settings

import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.fail
import com.dradedex.agent.core.tool.ok
import com.dradedex.agent.core.tool.str
import kotlinx.serialization.json.put

/**
 * Writes one of the agent's own settings directly through the [SelfConfig] port.
 */
object SettingsSet : AgentTool {
  override val verb = Verb.SettingsSet
  override val label = "改设置"
  override val risk = Risk.Write
  override val offScreen = true
  override fun available(ctx: ToolContext) = ctx.config.selfConfig != null

  override val def =
    ToolDef(
      name = SETTINGS_SET,
      description = Prompts.tool(SETTINGS_SET),
      parameters = mapOf("key" to str("The setting key from settings_list."), "value" to str("The new value, one of that setting's choices.")),
      required = listOf("key", "value"),
    )

  override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
    // A missing key is reported before a missing value when both are absent.
    val key = a.str("key") ?: return fail("missing_key", "Give the setting key from settings_list.")
    val value = a.str("value") ?: return fail("missing_value", "Give the new value.")
    // A non-null return is the refusal text, handed back to the agent as bad_value.
    port(ctx).set(key, value)?.let { return fail("bad_value", it) }
    // [value] echoes what is now set, which may differ from what was requested; the requested value
    // is the fallback when the key is no longer listed.
    return ok {
      put("key", key)
      // Options are read again after the write, so a port that stores "on" for a requested "ON"
      // reports "on".
      put("value", port(ctx).options().firstOrNull { it.key == key }?.value ?: value)
    }
  }
}
