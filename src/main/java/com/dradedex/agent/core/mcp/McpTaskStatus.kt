package com.dradedex.agent.core.mcp

/**
 * MCP task status with its wire value.
 */
enum class McpTaskStatus(val wire: String) {
    WORKING("working"),
    INPUT_REQUIRED("input_required"),
    COMPLETED("completed"),
    FAILED("failed"),
    CANCELLED("cancelled"),
    ;

    /**
     * INPUT_REQUIRED is not terminal, because a task waiting for input can still move on.
     */
    val isTerminal: Boolean get() = this == COMPLETED || this == FAILED || this == CANCELLED

    companion object {
        /**
         * Matches the wire string exactly. Unknown values give null, unlike fromRemoteStatus.
         */
        fun fromWire(value: String): McpTaskStatus? = entries.firstOrNull { it.wire == value }

        /** Map a remote run status string to the MCP task status; unknown values count as working. */
        fun fromRemoteStatus(status: String): McpTaskStatus = when (status) {
            "queued", "starting", "running" -> WORKING
            "waiting_for_answer", "waiting_on_phone", "paused" -> INPUT_REQUIRED
            "done" -> COMPLETED
            "failed" -> FAILED
            "cancelled" -> CANCELLED
            else -> WORKING
        }
    }
}
