package com.dradedex.agent.core.capability

/** A contributor of system prompt sections, chosen from the facts of [PromptEnv]. */
interface PromptSections {
    fun sections(env: PromptEnv): List<String>
}
