package com.dradedex.agent.core.shell

/** The six-digit Wireless debugging pairing code. */
object PairingCode {
    const val LENGTH = 6

    /**
     * The code typed by the user with spaces, dashes and full-width digits allowed; null unless
     * exactly [LENGTH] digits remain.
     */
    fun normalize(raw: String): String? {
        val digits = StringBuilder()
        for (c in raw.trim()) {
            when {
                c in '0'..'9' -> digits.append(c)
                c in '\uFF10'..'\uFF19' -> digits.append('0' + (c - '\uFF10'))
                c == ' ' || c == '-' || c == '\u00A0' -> {}
                else -> return null
            }
        }
        return digits.toString().takeIf { it.length == LENGTH }
    }
}
