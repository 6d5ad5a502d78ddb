/*
 * Turns the agent's settings into a read-only tool result that lists each option from the
 * SelfConfig port as a JSON array. The tool is offered only when the config has a port, so
 * port(ctx) can rely on one being there during execute.
 */
package com.dradedex.agent.core.settings

import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Concurrency
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.ok
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object SettingsList : AgentTool {
  override val verb = Verb.SettingsList
  override val label = "查看设置"
  override val risk = Risk.Read
  override val concurrency = Concurrency.ParallelSafe
  override fun available(ctx: ToolContext) = ctx.config.selfConfig != null

  override val def =
    ToolDef(
      name = SETTINGS_LIST,
      description = Prompts.tool(SETTINGS_LIST),
      parameters = emptyMap(),
      required = emptyList(),
    )

  override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution = ok {
    putJsonArray("settings") {
      // Options are read fresh on each call, so values set by settings_set show up in the next
      // listing.
      for (o in port(ctx).options()) {
        addJsonObject {
          put("key", o.key)
          put("label", o.label)
          put("value", o.value)
          // The choices array is left out when a setting has no fixed choices.
          if (o.choices.isNotEmpty()) putJsonArray("choices") { for (c in o.choices) add(c) }
        }
      }
    }
  }
}
