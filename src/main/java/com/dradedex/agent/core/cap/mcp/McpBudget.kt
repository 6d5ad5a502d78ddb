/*
 * Tracks units spent against an optional cap, where a null limit accepts any non-negative charge.
 */
package com.dradedex.agent.core.cap.mcp

internal class McpBudget(private val limit: Long?) {
    private var used = 0L

    @Synchronized
    fun charge(units: Long): Boolean {
        // Comparing against limit - used avoids overflow, e.g. limit 10 and used 7 rejects 4 but
        // accepts 3.
        if (units < 0 || limit != null && units > limit - used) return false
        used += units
        return true
    }
}
