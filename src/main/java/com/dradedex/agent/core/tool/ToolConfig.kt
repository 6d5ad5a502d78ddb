package com.dradedex.agent.core.tool

import com.dradedex.agent.core.child.ChildRunHost
import com.dradedex.agent.core.knowledge.GuideCatalog
import com.dradedex.agent.core.memory.MemoryStore
import com.dradedex.agent.core.memory.ProfileStore
import com.dradedex.agent.core.memory.TaskMemoryStore
import com.dradedex.agent.core.memory.TemporalFactGraph
import com.dradedex.agent.core.memory.UserUtterances
import com.dradedex.agent.core.record.RunRecords
import com.dradedex.agent.core.replay.ShadowMacroDef
import com.dradedex.agent.core.run.RunSpec
import com.dradedex.agent.core.settings.SelfConfig
import com.dradedex.agent.core.skills.PersonalSkills
import com.dradedex.agent.core.trigger.ScheduleAdmin
import com.dradedex.agent.core.trigger.Scheduled
import com.dradedex.agent.core.trigger.TriggerDefinition
import com.dradedex.agent.core.userscreen.UserScreenSource
import com.dradedex.agent.core.vision.ImageOps
import com.dradedex.agent.core.vision.VisionService

/**
 * Declarative configuration of one coordinator's tool catalog: which tool modules
 * the session assembles and the handles they close over.
 */
class ToolConfig(
    val visionEnabled: Boolean,
    val skills: GuideCatalog?,
    val recordFrames: Boolean,
    val vision: VisionService?,
    val inlineScreen: Boolean,
    val adaptiveVision: Boolean,
    val memory: MemoryStore?,
    val profile: ProfileStore?,
    val utterances: UserUtterances?,
    val conversationId: String?,
    val imageOps: ImageOps?,
    val scheduleTrigger: ((TriggerDefinition) -> Scheduled)? = null,
    val scheduleAdmin: ScheduleAdmin? = null,
    val runSpec: RunSpec? = null,
    val childHost: ChildRunHost? = null,
    val userScreens: UserScreenSource? = null,
    val personalSkills: PersonalSkills? = null,
    val selfConfig: SelfConfig? = null,
    val runRecords: RunRecords? = null,
    val taskMemoryStore: TaskMemoryStore? = null,
    val factGraph: TemporalFactGraph? = null,
    val shadowMacros: List<ShadowMacroDef> = emptyList(),
    /** Compact UI tree; off by default. */
    val compactUiTree: Boolean = false,
)
