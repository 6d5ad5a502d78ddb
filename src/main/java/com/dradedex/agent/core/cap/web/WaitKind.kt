package com.dradedex.agent.core.cap.web

/** A condition `web_wait_for` waits for, by its [wire] name. */
enum class WaitKind(val wire: String) {
    TEXT_PRESENT("text_present"),
    TEXT_ABSENT("text_absent"),
    URL_CONTAINS("url_contains"),
    NETWORK_IDLE("network_idle"),
    ;

    companion object {
        /** The kind named [wire], or null for an unknown name. */
        fun of(wire: String): WaitKind? = entries.firstOrNull { it.wire == wire }
    }
}
