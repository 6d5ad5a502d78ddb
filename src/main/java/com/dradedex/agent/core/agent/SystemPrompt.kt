package com.dradedex.agent.core.agent

import com.dradedex.agent.core.prompt.Prompts

/** Composes the system prompt from role, principles and capability sections. */
object SystemPrompt {
    /**
     * Always part of identity, so callers need not add it again.
     */
    private const val GENERAL = "general"

    /** The identity: role + principles + general capability. */
    fun identity(): String =
        listOf(Prompts.system("identity"), Prompts.system("principles"), read(GENERAL))
            .joinToString("\n\n")

    /** Assemble: identity + the extra capability [sections] a goal needs. */
    fun assemble(identity: String, sections: List<String>): String =
        (listOf(identity) + sections).joinToString("\n\n")

    internal fun read(name: String): String = Prompts.capability(name)
}
