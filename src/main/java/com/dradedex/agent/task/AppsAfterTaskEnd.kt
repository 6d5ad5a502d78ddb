package com.dradedex.agent.task

import android.os.Bundle
import android.util.Log
import com.dradedex.agent.cap.phone.shell.AppsAfterTask
import com.dradedex.agent.core.uistate.AfterTaskMarks
import com.dradedex.agent.shell.IHanaShell

/**
 * The end-of-task app handling: asks the shell to finish a task display, keeping or closing
 * its apps according to the given marks.
 */
object AppsAfterTaskEnd {
    private const val TAG = "AppsAfterTask"

    data class Outcome(
        val kept: List<String>,
        val closed: List<String>,
        /** Helper note, or why the apps were not sorted; null if none. */
        val note: String?,
    ) {
        /**
         * Example: nothing kept, a and b closed, no note gives "kept -; closed a,b".
         */
        val detail: String
            get() = listOfNotNull(
                "kept ${kept.joinToString(",").ifEmpty { "-" }}",
                "closed ${closed.joinToString(",").ifEmpty { "-" }}",
                note,
            ).joinToString("; ")

        /** The diagnostics line in the shared format of [AppsAfterTask.diagnosticsLine]. */
        val diagnostics: String
            get() = AppsAfterTask.diagnosticsLine(kept.size, closed, note)
    }

    /** The diagnostics line of the last [finish]. */
    @Volatile
    var lastLine: String? = null
        /**
         * Written only by finish; volatile so readers on other threads see the latest line.
         */
        private set

    fun finish(shell: IHanaShell, displayId: Int, marks: AfterTaskMarks?): Outcome {
        // Null marks send empty keep and close lists.
        val keep = marks?.keepKeys().orEmpty().toTypedArray()
        val close = marks?.closeKeys().orEmpty().toTypedArray()
        val raw: Bundle? = try {
            shell.finishDisplay(displayId, keep, close)
        } catch (e: Throwable) {
            // a failing transport must not cost the teardown — the apps close with the display
            Log.w(TAG, "finishDisplay failed; apps close with the display", e)
            null
        }
        val outcome = if (raw == null) {
            // no sorting result came back — say so instead of an empty line
            Outcome(emptyList(), emptyList(), "closed with the display (helper did not sort them)")
        } else {
            // Missing arrays read as empty lists; a missing note stays null.
            Outcome(
                raw.getStringArray("kept")?.toList().orEmpty(),
                raw.getStringArray("closed")?.toList().orEmpty(),
                raw.getString("note"),
            )
        }
        // Set on every call, the failure path included, so a stale line never remains.
        lastLine = outcome.diagnostics
        return outcome
    }
}
