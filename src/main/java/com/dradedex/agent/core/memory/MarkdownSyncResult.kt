/*
 * Holds four counts, each defaulting to zero.
 */
package com.dradedex.agent.core.memory

data class MarkdownSyncResult(
    val added: Int = 0,
    val updated: Int = 0,
    val deleted: Int = 0,
    val rejected: Int = 0
)
