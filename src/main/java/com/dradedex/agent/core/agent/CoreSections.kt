package com.dradedex.agent.core.agent

import com.dradedex.agent.core.capability.PromptEnv
import com.dradedex.agent.core.capability.PromptSections

// The core's own prompt contributions, chosen purely from the env facts.
object CoreSections : PromptSections {
    /**
     * Every kept section passes through env gate. The groups text is gated twice, once before the
     * line check and again here.
     */
    override fun sections(env: PromptEnv): List<String> = listOfNotNull(
        // The groups section only matters when gating leaves more than one line.
        (env gate SystemPrompt.read("groups")).takeUnless { it.lines().size <= 1 },
        SystemPrompt.read("channels").takeUnless { env.screens < 2 },
        SystemPrompt.read("handover").takeUnless { env.openScreens < 1 },
        SystemPrompt.read("inline-screen").takeUnless { !env.inlineScreen || env.openScreens < 1 },
        // The batch section names do_steps, so it appears only when that tool is offered.
        SystemPrompt.read("batch").takeIf { env.offered.contains("do_steps") },
    ).map { env gate it }
}
