package com.dradedex.agent.ui

/**
 * One skill as its row shows it.
 *
 * @param markdown the raw text the expanded row renders.
 * @param recent the history entries.
 * @param changedLines the changed lines.
 */
data class SkillRow(
    val id: String,
    val name: String,
    val display: String,
    val description: String,
    val markdown: String,
    val suspended: Boolean = false,
    val trial: Boolean = false,
    val canRestore: Boolean = false,
    val recent: List<String> = emptyList(),
    val changedLines: List<String> = emptyList(),
    val userCreated: Boolean = false,
)
