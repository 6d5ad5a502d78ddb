/*
 * Shrinks a UI tree for a prompt in three passes that pruneTree runs in order: pruneViewport drops
 * bare leaves that are tiny or off screen, collapseSingleChildContainers replaces bare wrappers by
 * their one child, and quantizeNode rescales bounds to 0..1000. Children are handled before their
 * parent, so a parent's fate depends on what survives below it.
 */
package com.dradedex.agent.core.uistate

import kotlin.math.roundToInt

/**
 * Shared prompt-tree filter. Drops nodes that are tiny or outside the viewport
 * when they carry no text, no interaction and no children, collapses empty
 * single-child containers and can quantize bounds.
 */
object UiTreePruner {

    /**
     * Coordinates are screen-relative and quantized to a 0..1000 scale of the viewport.
     * Bounds without four values, or an empty viewport, are returned unchanged.
     */
    fun quantizeBounds(bounds: List<Int>, w: Int, h: Int): List<Int> {
        // Values are clamped, so off-screen pixels become 0 or 1000: [540, 960, 1080, 1920] on a
        // 1080x1920 viewport gives [500, 500, 1000, 1000].
        if (bounds.size != 4 || w <= 0 || h <= 0) return bounds
        val wd = w.toDouble()
        val hd = h.toDouble()
        return listOf(
            (bounds[0] / wd * 1000.0).roundToInt().coerceIn(0, 1000),
            (bounds[1] / hd * 1000.0).roundToInt().coerceIn(0, 1000),
            (bounds[2] / wd * 1000.0).roundToInt().coerceIn(0, 1000),
            (bounds[3] / hd * 1000.0).roundToInt().coerceIn(0, 1000),
        )
    }

    fun pruneViewport(tree: UiTreeNode, viewportWidth: Int, viewportHeight: Int): UiTreeNode? {
        val kids = tree.children
            .mapNotNull { pruneViewport(it, viewportWidth, viewportHeight) }
        val useful = !tree.text.isNullOrBlank() ||
            !tree.description.isNullOrBlank() ||
            !tree.hintText.isNullOrBlank() ||
            tree.clickable || tree.scrollable || tree.editable || tree.checkable || tree.focused
        // Malformed bounds become a zero box, which is both tiny and off screen, so such a node
        // stays only if it is useful or has kids.
        val b = tree.bounds.takeIf { it.size == 4 } ?: listOf(0, 0, 0, 0)
        val left = b[0]; val top = b[1]; val right = b[2]; val bottom = b[3]
        // Both sides must be under 5 pixels, so a 3x100 strip is not tiny.
        val tiny = right - left < 5 && bottom - top < 5
        if (tiny && !useful && kids.isEmpty()) return null
        val visible = right > 0 && left < viewportWidth && bottom > 0 && top < viewportHeight
        if (!visible && !useful && kids.isEmpty()) return null
        return tree.copy(children = kids)
    }

    fun collapseSingleChildContainers(node: UiTreeNode): UiTreeNode {
        var out = node.copy(children = node.children.map { collapseSingleChildContainers(it) })
        while (true) {
            val onlyChild = out.children.firstOrNull() ?: return out
            if (out.children.size != 1) return out
            // True when the parent has no text, description, hint or interaction flag; only then
            // is it replaced by its child.
            val meaningfulParent = out.text.isNullOrEmpty() &&
                out.description.isNullOrEmpty() &&
                out.hintText.isNullOrEmpty() &&
                !out.clickable && !out.scrollable && !out.editable && !out.checkable && !out.focused
            if (!meaningfulParent) return out
            // The child keeps its own bounds, and the parent's ref passes down only when the child
            // has none.
            out = if (onlyChild.ref == null && out.ref != null) onlyChild.copy(ref = out.ref) else onlyChild
        }
    }

    fun pruneTree(node: UiTreeNode, viewportWidth: Int, viewportHeight: Int, quantize: Boolean = true): UiTreeNode? {
        // Quantizing comes last because the pruning tests compare raw pixels. Null means the root
        // itself was pruned.
        val v = pruneViewport(node, viewportWidth, viewportHeight) ?: return null
        val c = collapseSingleChildContainers(v)
        return if (quantize) quantizeNode(c, viewportWidth, viewportHeight) else c
    }

    fun quantizeNode(node: UiTreeNode, w: Int, h: Int): UiTreeNode =
        node.copy(
            bounds = quantizeBounds(node.bounds, w, h),
            children = node.children.map { quantizeNode(it, w, h) },
        )
}
