/*
 * Maps each of the three elicitation actions to its wire string.
 */
package com.dradedex.agent.core.mcp

/**
 * The user's response to an elicitation.
 */
enum class McpElicitationAction(val wire: String) {
    ACCEPT("accept"),
    DECLINE("decline"),
    CANCEL("cancel");

    companion object {
        /**
         * Exact match on the wire string; "Accept" or any unknown value gives null.
         */
        fun fromWire(value: String): McpElicitationAction? = entries.find { it.wire == value }
    }
}
