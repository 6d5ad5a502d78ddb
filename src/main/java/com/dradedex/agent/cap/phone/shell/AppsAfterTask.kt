package com.dradedex.agent.cap.phone.shell

/** The shared diagnostics form of what happened to a task's apps when its display closed. */
object AppsAfterTask {
    /** For example "kept 1; closed a,b; note" or "kept 0; closed -". */
    fun diagnosticsLine(kept: Int, closed: List<String>, note: String?): String =
        listOfNotNull("kept $kept", "closed ${closed.joinToString(",").ifEmpty { "-" }}", note).joinToString("; ")
}
