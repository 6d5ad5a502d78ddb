package com.dradedex.agent.core.capability

/**
 * The facts prompt sections are chosen from: the tools [offered] this turn (out of all [known]
 * tool names), the capabilities open in the run, and the screens.
 */
class PromptEnv(
    val offered: Set<String>,
    val known: Set<String>,
    private val open: Set<String>,
    /** Screens the run can use. */
    val screens: Int,
    /** Screens currently open. */
    val openScreens: Int,
    /** Whether screens are shown inline with tool results. */
    val inlineScreen: Boolean,
) {
    fun isOpen(capability: String): Boolean = capability in open

    /**
     * [text] without the lines that name a tool not offered now, so a section never tells the
     * model about a tool it cannot call.
     */
    infix fun gate(text: String): String = text.lines().filterNot { line ->
        TOOL_WORD.findAll(line).any { it.value in known && it.value !in offered }
    }.joinToString("\n")

    private companion object {
        val TOOL_WORD = Regex("[a-z][a-z0-9]*(?:_[a-z0-9]+)+")
    }
}
