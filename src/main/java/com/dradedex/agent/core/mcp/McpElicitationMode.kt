package com.dradedex.agent.core.mcp

/**
 * What a server asked for: a structured form, or a URL the user should open
 * themselves.
 */
enum class McpElicitationMode(val wire: String) {
    FORM("form"),
    URL("url");

    companion object {
        /**
         * Matching is exact. An unrecognised mode gives null instead of defaulting to FORM.
         */
        fun fromWire(value: String): McpElicitationMode? = entries.find { it.wire == value }
    }
}
