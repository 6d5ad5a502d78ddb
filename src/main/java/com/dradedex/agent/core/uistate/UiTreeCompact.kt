package com.dradedex.agent.core.uistate

import java.util.Locale

/**
 * Token-saving encodings of the UI tree.
 *
 * The JSON form ([UiTreeJson]) is the full representation. The compact form here is an
 * encoding of the same data for the LLM context window that trades fidelity for token economy.
 *
 * The compact form walks the multi-window structure (`windows[]`), emitting one `#wN` header
 * per window. Optional [UiTreePruner] pruning is applied before encoding.
 *
 * Formats:
 *  - [UiTreeFormat.COMPACT]: one node per line, no JSON; tree form is indented; windows are
 *    delimited by `#wN` header lines. A per-node diff format [changes] supports change-only
 *    delta prompts.
 *  - [UiTreeFormat.JSON]: the `{windows:[…]}` JSON form.
 */
object UiTreeCompact {

    private val ROLE_ALIASES = mapOf(
        "button" to "btn", "imagebutton" to "btn",
        "textview" to "txt", "text" to "txt",
        "edittext" to "input", "edit" to "input",
        "imageview" to "img", "image" to "img",
        "checkbox" to "chk",
        "switch" to "sw", "togglebutton" to "sw",
        "radiobutton" to "radio",
        "recyclerview" to "list", "listview" to "list",
        "scrollview" to "scroll", "horizontalscrollview" to "scroll",
        "viewgroup" to "box", "framelayout" to "box", "linearlayout" to "box",
        "relativelayout" to "box", "constraintlayout" to "box", "view" to "box",
        "webview" to "web",
        "tabwidget" to "tab",
        "seekbar" to "bar", "progressbar" to "bar"
    )

    // ── Serialization dispatcher ────────────────────────────────────────────────

    fun serialize(
        s: ScreenSnapshot,
        format: UiTreeFormat = UiTreeFormat.COMPACT,
        prune: Boolean = true
    ): String = when (format) {
        UiTreeFormat.COMPACT -> format(s, prune = prune)
        UiTreeFormat.JSON -> UiTreeJson.windows(s, prune = prune).toString()
    }

    // ── Compact (compressed tree) form ──────────────────────────────────────────

    /**
     * Render the snapshot as indented lines, one per node, across all windows. Falls back to a
     * flat-element list ([formatElements]) when the snapshot carries no windows.
     * Prunes the tree first when [prune] is true.
     */
    fun format(s: ScreenSnapshot, prune: Boolean = true): String =
        if (s.windows.isNotEmpty()) formatWindows(s, prune) else formatElements(s.elements)

    /**
     * Format the multi-window tree, emitting a `#wN` header for every window. Prunes the
     * nodes when [prune] is true and the screen dimensions are known.
     */
    fun formatWindows(s: ScreenSnapshot, prune: Boolean = true): String {
        if (s.windows.isEmpty()) return ""
        val sb = StringBuilder()
        s.windows.forEachIndexed { wi, window ->
            if (wi > 0) sb.append('\n')
            sb.append("#w").append(window.id).append(' ').append(window.type)
            window.packageName?.takeIf { it.isNotBlank() }?.let {
                sb.append(" pkg=").append(it)
            }
            window.title?.takeIf { it.isNotBlank() }?.let {
                sb.append(" title=\"").append(escape(it)).append('"')
            }
            val tags = mutableListOf<String>()
            if (window.active) tags += "active"
            if (window.focused) tags += "focused"
            if (tags.isNotEmpty()) sb.append(" {").append(tags.joinToString(",")).append('}')

            // Pruning needs the screen size, so it is skipped when either dimension is zero or
            // less. A root for which pruneTree returns null is dropped together with its subtree.
            val nodes = if (prune && s.width > 0 && s.height > 0) {
                window.nodes.mapNotNull { UiTreePruner.pruneTree(it, s.width, s.height) }
            } else {
                window.nodes
            }
            nodes.forEach { n -> appendNode(sb, n, 0) }
        }
        return sb.toString()
    }

    /**
     * Flat element list (no nesting).
     *
     * Line shape:
     *   [ref] role "name" hint="ph" #short [l,t,r,b] {flags}
     *
     * The hint, id and bounds fields are dropped when they add nothing — empty or equal to
     * the name placeholder, missing resourceId, or non-4-length bounds.
     */
    fun formatElements(elements: List<UiElement>): String {
        if (elements.isEmpty()) return ""
        val sb = StringBuilder()
        elements.forEachIndexed { i, e ->
            if (i > 0) sb.append('\n')
            // A leading '@' on the ref is dropped.
            sb.append('[').append(e.ref.removePrefix("@")).append("] ")
                .append(compactRole(e.role))

            val name = e.name.trim()
            if (name.isNotEmpty()) sb.append(" \"").append(escape(name)).append('"')

            val hint = e.placeholder?.trim().takeUnless { it.isNullOrEmpty() || it == name }
            if (hint != null) sb.append(" hint=\"").append(escape(hint)).append('"')

            val shortId = e.resourceId?.trim().takeUnless { it.isNullOrEmpty() }
                ?.let { shortResourceId(it) }
            if (shortId != null) sb.append(" #").append(shortId)

            if (e.bounds.size == 4) {
                sb.append(" [").append(e.bounds.joinToString(",")).append(']')
            }

            val flags = mutableListOf<String>()
            if (e.clickable) flags += "clk"
            if (e.editable) flags += "edit"
            if (e.scrollable) flags += "scroll"
            if (e.focused) flags += "focus"
            if (e.secret) flags += "secret"
            // Known states get short names. Any other state passes through unchanged.
            for (state in e.states) {
                when (state) {
                    "checked" -> flags += "checked"
                    "disabled" -> flags += "disabled"
                    "selected" -> flags += "sel"
                    "expanded" -> flags += "exp"
                    "pressed" -> flags += "press"
                    else -> flags += state
                }
            }
            if (flags.isNotEmpty()) sb.append(" {").append(flags.joinToString(",")).append('}')
        }
        return sb.toString()
    }

    /**
     * Change-only delta: diff two snapshots node-by-node (as multi-window trees) and emit only the
     * changes — `+ <path> <line>` (added), `- <path>` (removed), `~ <path> <line>` (modified).
     *
     * Both snapshots are indexed by a path (window id + child-index chain). An added or removed
     * subtree is reported once at its root. Set [prune] to prune both sides before comparison.
     */
    fun changes(before: ScreenSnapshot, current: ScreenSnapshot, prune: Boolean = false): String {
        val oldIndex = index(before, prune)
        val newIndex = index(current, prune)
        val lines = mutableListOf<String>()

        for ((path, n) in newIndex) {
            val prev = oldIndex[path]
            when {
                // A new path whose parent is also new sits inside an added subtree that the
                // parent's "+" line already printed in full. Top-level paths such as "w1/0" have
                // parent "w1", which is never an index key, so new roots always fall through to
                // the next branch.
                prev == null && newIndex.containsKey(parent(path)) && !oldIndex.containsKey(parent(path)) ->
                    Unit // already rendered as part of its added parent
                prev == null -> {
                    val sb = StringBuilder()
                    appendNodeLines(sb, n, 0)
                    // appendNodeLines adds no newline or indent at depth 0, so the first line
                    // joins the "+ path" prefix and the descendants follow on indented lines.
                    lines += "+ $path ${sb.toString().trimStart()}"
                }
                // Compares only the node's own fields, so a change deep in a subtree marks just
                // that node, not its ancestors.
                shallowSignature(prev) != shallowSignature(n) ->
                    lines += "~ $path ${formatSingleNode(n)}"
            }
        }
        val removed = oldIndex.keys.filterTo(LinkedHashSet()) { !newIndex.containsKey(it) }
        for (path in removed) {
            // Only the root of a removed subtree is reported; any descendant's parent is itself in
            // the removed set. The LinkedHashSet keeps index order and makes this lookup
            // constant-time.
            if (!removed.contains(parent(path))) {
                lines += "- $path"
            }
        }
        return lines.joinToString("\n")
    }

    /** Approximate compression ratio (0.0–1.0) of [format] vs the unpruned JSON tree. */
    fun compressionRatio(s: ScreenSnapshot, prune: Boolean = true): Double {
        // The baseline is always unpruned, so savings from pruning count toward the ratio.
        val jsonLen = UiTreeJson.windows(s, prune = false).toString().length
        if (jsonLen <= 0) return 0.0
        val compactLen = format(s, prune = prune).length
        // A compact form longer than the JSON would give a negative ratio, so it is clamped to 0.
        // Example: JSON 1000 chars, compact 300 gives 0.7.
        return (1.0 - compactLen.toDouble() / jsonLen).coerceIn(0.0, 1.0)
    }

    // ── Compact-form rendering helpers ──────────────────────────────────────────

    private fun appendNode(sb: StringBuilder, n: UiTreeNode, depth: Int) {
        // Every node line starts with a newline, which puts the first root on the line after the
        // window header. Each depth level adds two spaces of indent.
        sb.append('\n')
        for (i in 0 until depth) sb.append("  ")
        sb.append(formatSingleNode(n))
        n.children.forEach { appendNode(sb, it, depth + 1) }
    }

    /** Pre-order rendering used by the diff format — does NOT lead with a newline. */
    private fun appendNodeLines(sb: StringBuilder, n: UiTreeNode, depth: Int) {
        if (depth > 0) {
            sb.append('\n')
            for (i in 0 until depth) sb.append("  ")
        }
        sb.append(formatSingleNode(n))
        n.children.forEach { appendNodeLines(sb, it, depth + 1) }
    }

    /**
     * Render a single node as one line:
     *   [ref] role "text" desc="d" hint="h" #short [l,t,r,b] {flags}
     *
     * `desc` only renders when distinct from `text` (and stands in for it when there is no
     * text); `hint` only renders when distinct from both. `{flags}` lists only non-default state.
     */
    internal fun formatSingleNode(n: UiTreeNode): String {
        val sb = StringBuilder()
        n.ref?.takeIf { it.isNotBlank() }?.let { sb.append('[').append(it.removePrefix("@")).append("] ") }
        sb.append(compactRole(n.role))

        val text = n.text?.trim().takeUnless { it.isNullOrEmpty() }
        // Values are compared after trimming, so a description that differs from the text only by
        // surrounding whitespace is dropped.
        val desc = n.description?.trim().takeUnless { it.isNullOrEmpty() || it == text }
        val hint = n.hintText?.trim().takeUnless {
            it.isNullOrEmpty() || it == text || it == desc
        }
        when {
            text != null -> {
                sb.append(" \"").append(escape(text)).append('"')
                if (desc != null) sb.append(" desc=\"").append(escape(desc)).append('"')
            }
            desc != null -> sb.append(" \"").append(escape(desc)).append('"')
        }
        if (hint != null) sb.append(" hint=\"").append(escape(hint)).append('"')

        val shortId = n.resourceId?.trim().takeUnless { it.isNullOrEmpty() }
            ?.let { shortResourceId(it) }
        if (shortId != null) sb.append(" #").append(shortId)
        if (n.bounds.size == 4) sb.append(" [").append(n.bounds.joinToString(",")).append(']')

        val flags = nonDefaultFlags(n)
        if (flags.isNotEmpty()) sb.append(" {").append(flags.joinToString(",")).append('}')
        return sb.toString()
    }

    /** Only render flags that carry information beyond the compact-form defaults. */
    private fun nonDefaultFlags(n: UiTreeNode): List<String> {
        val flags = mutableListOf<String>()
        if (n.clickable) flags += "clk"
        if (n.editable) flags += "edit"
        if (n.scrollable) flags += "scroll"
        // Checkable nodes always state checked or unchecked. Nodes that are not checkable state
        // neither.
        if (n.checkable) flags += if (n.checked) "checked" else "unchecked"
        if (n.selected) flags += "sel"
        // Enabled is the default, so only the disabled case is printed.
        if (!n.enabled) flags += "disabled"
        if (n.focused) flags += "focus"
        if (n.secret) flags += "secret"
        if (n.wheel) flags += "wheel"
        return flags
    }

    /** Signature for diffing — the node's own fields, without its children. */
    private fun shallowSignature(n: UiTreeNode): List<Any?> = listOf(
        n.role, n.ref, n.text, n.description, n.hintText, n.resourceId,
        n.bounds, n.clickable, n.editable, n.scrollable,
        n.checkable, n.checked, n.selected, n.enabled,
        n.focused, n.secret, n.wheel
    )

    // ── Small helpers ───────────────────────────────────────────────────────────

    internal fun compactRole(role: String): String {
        // Roles may be fully qualified class names, e.g. "android.widget.ImageButton" becomes
        // "imagebutton", then "btn". Unknown roles are kept in lowercase.
        val raw = role.substringAfterLast('.').trim()
        return ROLE_ALIASES[raw.lowercase(Locale.ROOT)] ?: raw.lowercase(Locale.ROOT)
    }

    /** `com.google.android.deleteme:id/xyz` → `xyz`. Used to keep `#` suffixes short. */
    private fun shortResourceId(rid: String): String {
        val idx = rid.lastIndexOf(":id/")
        // Adding 4 skips the ":id/" marker. An id without the marker is returned whole.
        return if (idx >= 0) rid.substring(idx + 4) else rid
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes are not doubled. Newlines
     * become spaces so each node stays on one line, which the line-per-node formats depend on.
     */
    private fun escape(raw: String): String = raw
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace('\n', ' ')
        .replace('\r', ' ')
        .trim()

    private fun index(s: ScreenSnapshot, prune: Boolean): LinkedHashMap<String, UiTreeNode> {
        val out = linkedMapOf<String, UiTreeNode>()
        for (window in s.windows) {
            val nodes = if (prune && s.width > 0 && s.height > 0) {
                window.nodes.mapNotNull { UiTreePruner.pruneTree(it, s.width, s.height) }
            } else {
                window.nodes
            }
            // Paths are window id plus child indices, e.g. "w3/0/2" is the third child of the
            // first root in window 3. Because matching is by position, inserting a sibling shifts
            // later siblings' paths, so they show up as modified or added rather than moved.
            index_walk(out, "w${window.id}", nodes)
        }
        return out
    }

    private fun index_walk(out: MutableMap<String, UiTreeNode>, path: String, nodes: List<UiTreeNode>) {
        nodes.forEachIndexed { i, child ->
            val childPath = "$path/$i"
            out[childPath] = child
            index_walk(out, childPath, child.children)
        }
    }

    /**
     * Returns "" when there is no '/'; a window-level prefix such as "w1" (from "w1/0") is never
     * an index key.
     */
    private fun parent(path: String): String = path.substringBeforeLast('/', "")
}
