package com.dradedex.agent.core.knowledge

/**
 * Supplies the scripts bundled with a skill directory.
 */
interface BundledScripts {
    fun offered(): Boolean

    /**
     * Unlike offered, this suspends and must be called from a coroutine.
     */
    suspend fun ready(): Boolean

    fun scripts(skillDir: String): List<ScriptState>
}
