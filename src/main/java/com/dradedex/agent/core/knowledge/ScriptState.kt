package com.dradedex.agent.core.knowledge

/** One bundled script of a skill directory and whether it can run now ([reason] says why not). */
data class ScriptState(
    val file: String,
    val runnable: Boolean,
    val reason: String?,
)
