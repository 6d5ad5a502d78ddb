/*
 * Gathers the tool singletons of this package, together with the two settings tools, into one
 * read-only list that is built the first time the object is accessed.
 */
package com.dradedex.agent.core.general

import com.dradedex.agent.core.settings.SettingsList
import com.dradedex.agent.core.settings.SettingsSet
import com.dradedex.agent.core.tool.AgentTool

/**
 * Every general-intent tool, collected in one list.
 */
object GeneralGroup {
    val tools: List<AgentTool> = listOf(
        Wait, ViewPastScreens, ViewUserScreen,
        AskUser, RequestConfirmation, HandToUser, HandleObstacle, EndNotDone,
        KnowledgeSearch, KnowledgeRead,
        SkillSearch, SkillRead, SkillSave,
        MemorySearch, MemorySave, ProfileEdit,
        HistoryRead, TaskMemorySearch, TaskMemoryStep, TaskMemoryTimeline,
        FactAssert, FactQuery,
        RunMacro, ScheduleTask, SpawnAgent,
        SettingsList, SettingsSet,
    )
}
