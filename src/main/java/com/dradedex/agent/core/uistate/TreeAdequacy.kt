package com.dradedex.agent.core.uistate

/** How well a screen's element tree speaks for what the screen shows; [wire] is the name sent to the model. */
enum class TreeQuality(val wire: String) {
    Adequate("adequate"),
    Partial("partial"),
    Unusable("unusable"),
    Protected("protected"),
}

/**
 * The verdict on one tree: its [quality] (null when there is no window to judge), whether it is
 * [poor], the [reason] a picture would help, and the on-screen [text] read beside it.
 */
data class TreeCheck(
    val quality: TreeQuality?,
    val reason: String? = null,
    val text: List<VisibleTextLine>? = null,
) {
    val poor: Boolean get() = quality == TreeQuality.Partial || quality == TreeQuality.Unusable
}

/** A tree verdict with the OCR lines read for it and, where they are missing, why ([status]). */
data class TreeRead(
    val tree: TreeCheck,
    val ocr: List<VisibleTextLine>?,
    val status: String?,
)

/** Judges a snapshot's tree. */
object TreeAdequacy {
    /** Below this many named elements a window's tree counts as partial. */
    private const val MIN_NAMED = 3

    fun ofTree(s: ScreenSnapshot): TreeCheck {
        if (s.protected) return TreeCheck(TreeQuality.Protected)
        if (!s.hasWindow && s.elements.isEmpty()) return TreeCheck(null)
        val meaningful = s.elements.count { it.meaningful }
        if (meaningful == 0) return TreeCheck(TreeQuality.Unusable, "tree_unusable")
        val named = s.elements.count { it.name.isNotBlank() }
        // Mostly nameless controls: the tree shows where things are but not what they are.
        val nameless = s.elements.count { it.clickable && it.name.isBlank() }
        if (named < MIN_NAMED || nameless * 2 > s.elements.size) {
            return TreeCheck(TreeQuality.Partial, "tree_partial")
        }
        return TreeCheck(TreeQuality.Adequate)
    }

    /** The verdict with the on-screen [text] folded in. */
    fun withText(tree: TreeCheck, text: List<VisibleTextLine>?): TreeCheck = tree.copy(text = text)
}
