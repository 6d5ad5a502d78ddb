package com.dradedex.agent.core.cap.web

/** How a page script run ended. */
sealed interface ScriptRun {
    /** It returned [result] (JSON text; null for no value). */
    data class Done(val result: String?) : ScriptRun

    /** It failed with [error] and [message]; [line] is the line of the model's code, when known. */
    data class Failed(val error: String, val message: String, val line: Int? = null) : ScriptRun
}
