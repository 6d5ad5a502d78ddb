/*
 * Builds the developer settings toggles from one SpeedFlags value, split into a speed group and an
 * experimental group. Each DevSwitch shows that flag's current value. Its lambda returns a copy of
 * the given flags with only its own field replaced.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.R
import com.dradedex.agent.core.agent.SpeedFlags
import com.dradedex.agent.i18n.tr

object DeveloperSwitches {
    /**
     * Each lambda copies the flags this list was built from. After one toggle, rebuild the list
     * from the returned flags, or a second change would drop the first.
     */
    fun speed(flags: SpeedFlags): List<DevSwitch> = listOf(
        DevSwitch("fast-path", "极速直达快轨 (Fast-Path)", "高频启动与应用打开指令毫秒级直达，零等待零 Token 消耗", flags.fastPath) { flags.copy(fastPath = it) },
        DevSwitch("adaptive-vision", tr(R.string.dev_adaptive), tr(R.string.dev_adaptive_sub), flags.adaptiveVision) { flags.copy(adaptiveVision = it) },
        DevSwitch("inline-screen", tr(R.string.dev_inline), tr(R.string.dev_inline_sub), flags.inlineScreen) { flags.copy(inlineScreen = it) },
        DevSwitch("batch-steps", tr(R.string.dev_batch), tr(R.string.dev_batch_sub), flags.batchSteps) { flags.copy(batchSteps = it) },
        DevSwitch("deep-links", tr(R.string.dev_deep_links), tr(R.string.dev_deep_links_sub), flags.deepLinks) { flags.copy(deepLinks = it) },
        DevSwitch("light-steps", tr(R.string.dev_light), tr(R.string.dev_light_sub), flags.lightSteps) { flags.copy(lightSteps = it) },
    )

    /**
     * These ids differ from the speed ids, so all nine ids are unique across both lists.
     */
    fun experimental(flags: SpeedFlags): List<DevSwitch> = listOf(
        DevSwitch("replay", tr(R.string.dev_replay), tr(R.string.dev_replay_sub), flags.replay) { flags.copy(replay = it) },
        DevSwitch("parallel-tasks", tr(R.string.dev_parallel), tr(R.string.dev_parallel_sub), flags.parallelTasks) { flags.copy(parallelTasks = it) },
        DevSwitch("structured-compaction", tr(R.string.dev_compaction), tr(R.string.dev_compaction_sub), flags.structuredCompaction) { flags.copy(structuredCompaction = it) },
    )
}
