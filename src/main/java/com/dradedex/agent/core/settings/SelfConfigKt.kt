@file:JvmName("SelfConfigKt")

package com.dradedex.agent.core.settings

import com.dradedex.agent.core.tool.ToolContext

/**
 * Used both as the tool name and as the key for its prompt description.
 */
const val SETTINGS_LIST = "settings_list"

const val SETTINGS_SET = "settings_set"

/**
 * The settings tools are only available when the config has a port, so a missing one is our own
 * wiring being wrong rather than an error a handler could report.
 */
internal fun port(ctx: ToolContext): SelfConfig =
  ctx.config.selfConfig
    ?: error("settings tools are only offered when the user allows it")
