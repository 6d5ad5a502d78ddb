package com.dradedex.agent.core.agent

import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.userscreen.UserScreen

/** User screens are noted with the dispatcher. */
internal fun ToolDispatcher.loopShotsNote(): (UserScreen) -> Unit = this::noteUserScreen
