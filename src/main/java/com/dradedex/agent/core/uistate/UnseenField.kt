/*
 * Judges typing into or clearing a field whose own text cannot be read, by comparing visible text
 * lines captured before and after the action. verify turns the two snapshots into MATCH, MISMATCH
 * or UNKNOWN, and typed and cleared combine that with the keyboard state and point targeting into
 * an ActionResult carrying feedback.
 */
package com.dradedex.agent.core.uistate

import com.dradedex.agent.core.prompt.Feedback

/**
 * Decide the outcome of typing into or clearing a field whose text is not seen.
 */
object UnseenField {

    const val POINT_NOT_TYPED: String = "point_not_typed"
    private const val NO_FOCUS: String = "no_focus"

    fun typed(
        text: String,
        before: List<VisibleTextLine>?,
        after: List<VisibleTextLine>?,
        changed: Boolean,
        keyboardUp: Boolean,
        atPoint: Boolean = false,
    ): ActionResult {
        // A MISMATCH fails only with atPoint or with no keyboard, and atPoint takes precedence;
        // otherwise even a MISMATCH returns Ok carrying that verification.
        val v = verify(text, before, after, changed)
        if (v == Verification.MISMATCH && atPoint) {
            return ActionResult.Failed(
                POINT_NOT_TYPED,
                Feedback.get("type.point_not_typed"),
            )
        }
        if (v == Verification.MISMATCH && !keyboardUp) {
            return ActionResult.Failed(NO_FOCUS, Feedback.get("type.unseen_not_focused"))
        }
        return ActionResult.Ok(
            changed = changed,
            verification = v,
            feedback = Feedback.get("type.unseen_pasted"),
        )
    }

    fun cleared(r: ActionResult, keyboardUp: Boolean, atPoint: Boolean = false): ActionResult {
        // Only changed == false can fail, point targets first; other results pass through, and an
        // Ok one gets new feedback.
        if (r !is ActionResult.Ok) return r
        if (r.changed == false && atPoint) {
            return ActionResult.Failed(
                POINT_NOT_TYPED,
                Feedback.get("clear.point_not_cleared"),
            )
        }
        if (r.changed == false && !keyboardUp) {
            return ActionResult.Failed(
                NO_FOCUS,
                Feedback.get("clear.unseen_not_focused"),
            )
        }
        return r.copy(feedback = Feedback.get("clear.unseen_cleared"))
    }

    fun tapSwitched(pkg: String): ActionResult =
        ActionResult.Failed(
            POINT_NOT_TYPED,
            Feedback.format("type.point_switched", "pkg" to pkg),
        )

    // --- verification --------------------------------------------------

    private const val PROBE = 6
    private const val LONG = 16

    fun verify(
        typed: String,
        before: List<VisibleTextLine>?,
        after: List<VisibleTextLine>?,
        changed: Boolean,
    ): Verification {
        // "Hello, World!" gives the key "helloworld". A key longer than LONG, such as
        // "thequickbrownfoxjumps", is probed by "thequi" and "xjumps".
        val needle = key(typed)
        if (after != null && before != null && needle.isNotEmpty()) {
            val probes = if (needle.length <= LONG) {
                listOf(needle)
            } else {
                listOf(needle.take(PROBE), needle.takeLast(PROBE))
            }
            val appeared = joined(after)
            val prior = joined(before)
            // Counting occurrences instead of testing presence lets a match succeed even when the
            // same text was already on screen before.
            if (probes.all { count(appeared, it) > count(prior, it) }) {
                return Verification.MATCH
            }
        }
        // Null snapshots fall through to UNKNOWN, as does a changed action that did not MATCH.
        if (!changed && after != null && before != null &&
            joined(after) == joined(before)
        ) {
            return Verification.MISMATCH
        }
        return Verification.UNKNOWN
    }

    /**
     * Drop the lines whose centre lies inside `box`.
     */
    fun outside(lines: List<VisibleTextLine>, box: List<Int>?): List<VisibleTextLine> {
        if (box == null || box.size != 4) return lines
        return lines.filter { l ->
            if (l.bounds.size != 4) {
                true
            } else {
                // Centres use integer division and the box edges are inclusive; lines without four
                // bounds are kept.
                val cx = (l.bounds[0] + l.bounds[2]) / 2
                val cy = (l.bounds[1] + l.bounds[3]) / 2
                !(cx in box[0]..box[2] && cy in box[1]..box[3])
            }
        }
    }

    /**
     * Lines are ordered top then left and their keys are concatenated, so text wrapped over
     * several lines still forms one searchable string.
     */
    private fun joined(lines: List<VisibleTextLine>): String =
        lines
            .sortedWith(
                compareBy<VisibleTextLine> { if (it.bounds.size > 1) it.bounds[1] else 0 }
                    .thenBy { if (it.bounds.isNotEmpty()) it.bounds[0] else 0 },
            )
            .joinToString("") { key(it.text) }

    private fun key(s: String): String =
        s.lowercase().filter { it.isLetterOrDigit() }

    /**
     * Counts non-overlapping hits, so "aaaa" holds "aa" twice. The needle must not be empty, which
     * verify guarantees.
     */
    private fun count(hay: String, needle: String): Int {
        var n = 0
        var at = hay.indexOf(needle)
        while (at >= 0) {
            n++
            at = hay.indexOf(needle, at + needle.length)
        }
        return n
    }
}
