package com.dradedex.agent.cap.phone.a11y

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.dradedex.agent.core.cap.phone.WheelMath
import com.dradedex.agent.core.uistate.ElementLocator
import com.dradedex.agent.core.uistate.UiElement
import com.dradedex.agent.core.uistate.UiTreeNode
import com.dradedex.agent.core.uistate.UiWindowTree
import com.dradedex.agent.core.uistate.normalize

/**
 * Reads the screen as it actually is: every content window (status bar, app,
 * popup), not just the active one. [ScreenRead] carries the flat element list,
 * the per-window trees, an observation hash and the bounds to redact.
 *
 * Password fields never contribute their text: their label comes from the hint
 * only, and the tree drops their text and description. Bounds of password
 * fields and of text matching [SENSITIVE_REGEX] are collected for redaction.
 */
object ScreenReader {
    /**
     * Caps recursion depth. Nodes deeper than this, and their subtrees, add nothing to the hash,
     * list or tree. inList also uses it as its ancestor-hop limit.
     */
    private const val MAX_DEPTH = 80
    /** Elements smaller than this (on either axis) are skipped. */
    private const val MIN_SIZE = 5
    /** Cap on the aggregated descendant label. */
    private const val AGGREGATE_MAX = 60
    /**
     * The signed Long form of the 64-bit FNV offset basis. Long multiplication wraps, giving the
     * same bits as unsigned arithmetic.
     */
    private const val FNV_OFFSET = -3750763034362895579L
    private const val FNV_PRIME = 1099511628211L

    /** Codes, ID and card numbers, and credential keywords whose bounds get redacted. */
    private val SENSITIVE_REGEX =
        Regex("(?i)(\\b\\d{6}\\b|\\b\\d{17}[\\dXx]\\b|\\b\\d{16,19}\\b|\u9a8c\u8bc1\u7801|\u53d6\u4ef6\u7801|\u5bc6\u7801|password|\u8eab\u4efd\u8bc1)")

    /** Window types that are skipped entirely. */
    private val SKIPPED_TYPES = setOf(
        AccessibilityWindowInfo.TYPE_MAGNIFICATION_OVERLAY,
        AccessibilityWindowInfo.TYPE_INPUT_METHOD,
        AccessibilityWindowInfo.TYPE_SPLIT_SCREEN_DIVIDER,
        AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY,
    )

    /**
     * Content-bearing windows, top layer first.
     */
    fun contentWindows(windows: List<AccessibilityWindowInfo>): List<AccessibilityWindowInfo> =
        windows.filter { it.type !in SKIPPED_TYPES }.sortedByDescending { it.layer }

    /**
     * The app the user is looking at: the topmost application window's package,
     * or null when no application window has a root with a package.
     */
    fun topPackage(windows: List<AccessibilityWindowInfo>): String? =
        contentWindows(windows)
            .filter { it.type == AccessibilityWindowInfo.TYPE_APPLICATION }
            .firstNotNullOfOrNull { it.root?.packageName?.toString() }

    /**
     * Walks every content window once, building the flat element list, the
     * per-window trees, the observation hash and the redaction zones.
     */
    fun read(
        windows: List<AccessibilityWindowInfo>,
        width: Int,
        height: Int,
    ): ScreenRead {
        // Top layer first, so when identical elements repeat across windows the topmost window's
        // copy takes the ref, and topPkg is the topmost application.
        val content = contentWindows(windows)
        val out = ArrayList<NodeEntry>()
        val texts = ArrayList<String>()
        val redactZones = ArrayList<Rect>()
        var hash = FNV_OFFSET
        var passwordOnScreen = false
        var appWindowSeen = false
        var topPkg: String? = null
        var lastTextBefore: String? = null
        // One Rect is reused for every node. Its value is overwritten per node and clipped in
        // place partway through.
        val scratch = Rect()
        val seen = HashSet<String>()

        /**
         * @param parentList whether an ancestor is a list/collection container —
         *   a virtualized row's collectionInfo sits on an ancestor, not on the row itself.
         */
        fun visit(n: AccessibilityNodeInfo, depth: Int, parentList: Boolean): List<UiTreeNode> {
            if (depth > MAX_DEPTH) return emptyList()
            var bounds = listOf(0, 0, 0, 0)
            var ref: String? = null
            if (n.isVisibleToUser) {
                n.getBoundsInScreen(scratch)
                val txt = n.text?.toString()
                val desc = n.contentDescription?.toString()
                // Parts and order match hash(), so a read's hash equals hash() over the same
                // windows. It runs before the size and label filters, so dropped nodes still
                // change it.
                hash = mix(
                    hash,
                    n.className,
                    txt,
                    desc,
                    scratch.flattenToString(),
                    states(n),
                )
                val password = n.isPassword
                // This is set even when the node is later dropped for size or lack of a label.
                if (password) passwordOnScreen = true
                // Password fields and sensitive-looking text fence their bounds for
                // redaction, even for a node the filter below drops.
                if ((password ||
                        (txt != null && SENSITIVE_REGEX.containsMatchIn(txt)) ||
                        (desc != null && SENSITIVE_REGEX.containsMatchIn(desc))) &&
                    scratch.width() > 0 && scratch.height() > 0
                ) {
                    redactZones.add(Rect(scratch))
                }
                // A password field's label comes only from its hint, so typed secrets never reach
                // texts or the element label.
                val label = if (password) {
                    n.hintText?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                } else ownLabel(n)
                if (label != null) texts.add(label)
                // Clipping comes after hashing and redaction, which use raw screen bounds. A rect
                // fully off screen becomes empty and then fails the MIN_SIZE check.
                scratch.clip(width, height)
                bounds = listOf(
                    scratch.left.normalize(width),
                    scratch.top.normalize(height),
                    scratch.right.normalize(width),
                    scratch.bottom.normalize(height),
                )
                // For example, a 4-pixel-tall divider is skipped even if clickable.
                val attended = scratch.width() >= MIN_SIZE && scratch.height() >= MIN_SIZE
                if (attended && (label != null || n.isClickable || n.isEditable || n.isScrollable)) {
                    val labelText = labelOf(n, label)
                    val role = roleOf(n)
                    // Identical elements (same role, label and rect) are kept once across windows.
                    val dedupKey = "$role|$labelText|${scratch.flattenToString()}"
                    if (seen.add(dedupKey)) {
                        // Refs are 1-based and contiguous ("@e1", "@e2", …) because only kept
                        // entries grow out.
                        ref = "@e${out.size + 1}"
                        val rid = n.viewIdResourceName
                        // A resource id is attached only when the label is empty or the node is
                        // editable, where the label may be the typed value.
                        val markerId = if (labelText.isEmpty() || n.isEditable) {
                            readableResourceId(rid)
                        } else {
                            null
                        }
                        val element = UiElement(
                            ref = ref,
                            role = role,
                            name = labelText,
                            centerX = scratch.centerX(),
                            centerY = scratch.centerY(),
                            bounds = bounds,
                            resourceId = markerId,
                            clickable = n.isClickable,
                            editable = n.isEditable,
                            scrollable = n.isScrollable,
                            hint = label != null && n.showingHint(),
                            focused = n.isFocused,
                            secret = n.isPassword,
                            placeholder = if (n.isEditable) {
                                n.hintText?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                            } else null,
                            search = n.isEditable && n.className
                                ?.contains("Search", ignoreCase = true) == true,
                            states = uiStates(n),
                        )
                        out.add(
                            NodeEntry(
                                element = element,
                                locator = ElementLocator(
                                    role = role,
                                    label = labelText,
                                    resourceId = rid,
                                    cx = scratch.centerX(),
                                    cy = scratch.centerY(),
                                    nearLabel = lastTextBefore,
                                    placeholder = element.hint,
                                    inList = parentList,
                                ),
                                node = n,
                            ),
                        )
                        // Only emitted, labeled entries become the nearLabel of later elements,
                        // and this carries across windows.
                        if (labelText.isNotEmpty()) lastTextBefore = labelText
                    }
                }
            }
            // Once an ancestor is list-like, the flag stays true for the whole subtree.
            val listish = parentList || n.isList()
            val kids = (0 until n.childCount).flatMap { i ->
                n.getChild(i)?.let { visit(it, depth + 1, listish) } ?: emptyList()
            }
            // A hidden node is spliced out: its visible descendants are lifted into the parent's
            // child list.
            if (!n.isVisibleToUser) return kids
            // Password text and description never enter the tree, though the hint still does.
            val redact = n.isPassword
            return listOf(
                UiTreeNode(
                    role = roleOf(n),
                    bounds = bounds,
                    ref = ref,
                    text = if (redact) null else {
                        n.text?.toString()?.takeIf { it.isNotBlank() }
                    },
                    description = if (redact) null else {
                        n.contentDescription?.toString()?.takeIf { it.isNotBlank() }
                    },
                    hintText = n.hintText?.toString()?.takeIf { it.isNotBlank() },
                    resourceId = n.viewIdResourceName,
                    clickable = n.isClickable,
                    editable = n.isEditable,
                    scrollable = n.isScrollable,
                    checkable = n.isCheckable,
                    checked = n.isChecked,
                    selected = n.isSelected,
                    enabled = n.isEnabled,
                    focused = n.isFocused,
                    secret = n.isPassword,
                    wheel = isWheel(n),
                    children = kids,
                ),
            )
        }

        val trees = content.map { w ->
            val root = w.root
            val pkg = root?.packageName?.toString()
            if (w.type == AccessibilityWindowInfo.TYPE_APPLICATION && root != null) {
                appWindowSeen = true
                // Windows arrive top layer first, so this keeps the topmost application package.
                if (topPkg == null && pkg != null) topPkg = pkg
            }
            val type = when (w.type) {
                AccessibilityWindowInfo.TYPE_APPLICATION -> "application"
                AccessibilityWindowInfo.TYPE_SYSTEM -> "system"
                else -> "other"
            }
            UiWindowTree(
                id = w.id,
                type = type,
                layer = w.layer,
                title = w.title?.toString(),
                packageName = pkg,
                active = w.isActive,
                focused = w.isFocused,
                nodes = root?.let { visit(it, 0, false) } ?: emptyList(),
            )
        }
        // This is true for any application window, even one with a null root, unlike
        // appWindowSeen.
        val visible = content.any { it.type == AccessibilityWindowInfo.TYPE_APPLICATION }
        return ScreenRead(out, hash, texts, passwordOnScreen, appWindowSeen, topPkg, trees, visible, redactZones)
    }

    /**
     * The locator of a single node outside a read; null when the node is hidden
     * or smaller than [MIN_SIZE] after clipping to the screen.
     */
    fun locatorOf(n: AccessibilityNodeInfo, width: Int, height: Int): ElementLocator? {
        if (!n.isVisibleToUser) return null
        val r = Rect()
        n.getBoundsInScreen(r)
        r.clip(width, height)
        // The size check uses the on-screen part only, so a mostly off-screen element can still
        // pass.
        if (r.width() < MIN_SIZE || r.height() < MIN_SIZE) return null
        val label = if (n.isPassword) {
            n.hintText?.toString()?.trim()?.takeIf { it.isNotEmpty() }
        } else ownLabel(n)
        return ElementLocator(
            role = roleOf(n),
            label = labelOf(n, label),
            resourceId = n.viewIdResourceName,
            cx = r.centerX(),
            cy = r.centerY(),
            nearLabel = null,
            placeholder = label != null && n.showingHint(),
            inList = n.inList(),
        )
    }

    /**
     * A structural wheel picker: a `NumberPicker` by class, or a scrollable
     * container of 3..12 children whose visible children all carry a label and
     * which [WheelMath] judges wheel-shaped.
     */
    fun isWheel(n: AccessibilityNodeInfo): Boolean {
        // A NumberPicker counts as a wheel without the scroll or child-count checks.
        if (n.className?.toString()?.endsWith("NumberPicker") == true) return true
        if (!n.isScrollable || n.childCount !in 3..12) return false
        val parent = Rect()
        n.getBoundsInScreen(parent)
        val cr = Rect()
        val numerals = ArrayList<WheelMath.Item>()
        for (i in 0 until n.childCount) {
            val c = n.getChild(i) ?: continue
            if (!c.isVisibleToUser) continue
            // Direct label, else the label of a single child; every visible
            // child must resolve or this node is not a wheel.
            val label = ownLabel(c)
                ?: (if (c.childCount == 1) c.getChild(0) else null)?.let { ownLabel(it) }
                ?: return false
            c.getBoundsInScreen(cr)
            numerals.add(WheelMath.Item(label, cr.centerX(), cr.centerY()))
        }
        // Items are ordered top to bottom. Hidden children are excluded, so fewer than three items
        // can reach WheelMath.
        return WheelMath.looksLikeWheel(numerals.sortedBy { it.centerY }, parent.left, parent.right)
    }

    private fun AccessibilityNodeInfo.isList(): Boolean =
        collectionInfo != null ||
            className?.toString()?.let { it.endsWith("RecyclerView") || it.endsWith("ListView") || it.endsWith("GridView") } == true

    /** Walk up to find a list ancestor — for nodes the read skipped. */
    private fun AccessibilityNodeInfo.inList(): Boolean {
        var p = parent
        var d = 0
        // This stops after MAX_DEPTH ancestors even if parents continue.
        while (p != null && d++ < MAX_DEPTH) {
            if (p.isList()) return true
            p = p.parent
        }
        return false
    }

    private fun Rect.clip(w: Int, h: Int) {
        // intersect leaves the rect unchanged when there is no overlap, so setEmpty is what makes
        // off-screen rects zero-sized.
        if (!intersect(0, 0, w, h)) setEmpty()
    }

    /** Short type name: "TextView", "Button" (NodeInfo does not expose roles). */
    private fun roleOf(n: AccessibilityNodeInfo): String =
        n.className?.toString()?.substringAfterLast('.')?.takeIf { it.isNotEmpty() } ?: "View"

    /**
     * An unlabeled node that is not clickable gets "" rather than its descendants' text.
     */
    private fun labelOf(n: AccessibilityNodeInfo, own: String?): String =
        own ?: if (n.isClickable) descendantLabel(n) else ""

    /**
     * FNV-1a hash over every visible node's class, text, description, bounds and
     * states across the content windows, so it changes whenever the screen does.
     */
    fun hash(windows: List<AccessibilityWindowInfo>): Long {
        var hash = FNV_OFFSET
        val scratch = Rect()
        fun visit(n: AccessibilityNodeInfo, depth: Int) {
            if (depth > MAX_DEPTH) return
            if (n.isVisibleToUser) {
                n.getBoundsInScreen(scratch)
                hash = mix(hash, n.className, n.text, n.contentDescription, scratch.flattenToString(), states(n))
            }
            for (i in 0 until n.childCount) n.getChild(i)?.let { visit(it, depth + 1) }
        }
        contentWindows(windows).forEach { w -> w.root?.let { visit(it, 0) } }
        return hash
    }

    private fun uiStates(n: AccessibilityNodeInfo): Set<String> = buildSet {
        if (n.isChecked) add("checked")
        if (n.isSelected) add("selected")
        if (!n.isEnabled) add("disabled")
    }

    /**
     * Focus and selection range are included so a caret move changes the hash even when the text
     * does not.
     */
    private fun states(n: AccessibilityNodeInfo) =
        "${n.isChecked}${n.isSelected}${n.isEnabled}${n.isFocused}${n.textSelectionStart}:${n.textSelectionEnd}"

    private fun <T> mix(h: Long, vararg parts: T): Long {
        var hash = h
        for (p in parts) {
            // A null part hashes as one NUL character. The 0x1f separator after each part keeps
            // ("ab","c") distinct from ("a","bc").
            val s = p?.toString() ?: "\u0000"
            for (c in s) hash = (hash xor c.code.toLong()) * FNV_PRIME
            hash = (hash xor 0x1fL) * FNV_PRIME
        }
        return hash
    }

    /** The node's own label (text, else content description, else hint) trimmed; null if none. */
    fun ownLabel(n: AccessibilityNodeInfo): String? =
        n.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            ?: n.contentDescription?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            ?: n.hintText?.toString()?.trim()?.takeIf { it.isNotEmpty() }

    /** True when an editable's placeholder is on screen — no text, or the text IS the hint. */
    private fun AccessibilityNodeInfo.showingHint(): Boolean {
        if (isShowingHintText) return true
        val hint = hintText?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        val shown = text?.toString()?.trim()
        // With no text, the hint counts as shown only when there is also no content description.
        return if (!shown.isNullOrEmpty()) shown == hint else contentDescription.isNullOrBlank()
    }

    /** Placeholder text of a hint-showing editable, null otherwise (for matchers). */
    fun placeholderOf(n: AccessibilityNodeInfo): String? =
        if (n.showingHint()) {
            n.text?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: n.hintText?.toString()?.trim()
        } else null

    /**
     * The editable's value, for verify-by-observation: null for a password
     * field, `""` when unset or showing its placeholder, and the typed text when
     * the field's text equals, starts with or contains it.
     */
    fun fieldText(
        n: AccessibilityNodeInfo,
        placeholder: String? = null,
        typing: String? = null,
    ): String? {
        if (n.isPassword) return null
        // Checked before reading text, so a displayed hint is never returned as the value.
        if (n.isShowingHintText) return ""
        val value = n.text?.toString() ?: return ""
        val trimmedValue = value.trim()
        val trimmedTyped = typing?.trim().orEmpty()
        // For example, typing "abc" into a field reading "x abc y" returns "abc", the trimmed
        // typed text, not the field's text.
        if (trimmedTyped.isNotEmpty() &&
            (trimmedValue == trimmedTyped || trimmedValue.startsWith(trimmedTyped) || trimmedValue.contains(trimmedTyped))
        ) {
            return trimmedTyped
        }
        // Otherwise the untrimmed value is returned.
        return if (n.showingHint() || placeholder?.let { trimmedValue == it } == true) "" else value
    }

    /** Aggregate labels of clickable-unlabeled node's own descendants (capped). */
    private fun descendantLabel(n: AccessibilityNodeInfo): String {
        val parts = ArrayList<String>()
        fun walk(m: AccessibilityNodeInfo, depth: Int) {
            if (depth > 6 || parts.joinToString(" ").length > AGGREGATE_MAX) return
            for (i in 0 until m.childCount) {
                val c = m.getChild(i) ?: continue
                if (!c.isVisibleToUser) continue
                // Repeated labels are kept once, in first-seen order.
                (if (c.isPassword) {
                    c.hintText?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                } else ownLabel(c))?.let { if (it !in parts) parts.add(it) }
                walk(c, depth + 1)
            }
        }
        walk(n, 0)
        val joined = parts.joinToString(" ")
        return if (joined.length > AGGREGATE_MAX) joined.take(AGGREGATE_MAX) + "…" else joined
    }

    /** "pkg:id/search_box" → "search_box"; null for short or machine-like ids. */
    private fun readableResourceId(id: String?): String? {
        val tail = id?.substringAfterLast('/') ?: return null
        // "pkg:id/search_box" gives "search_box". "ok" is rejected as too short, and "a1b2c3" for
        // lacking three letters in a row.
        return tail.takeIf { it.matches(Regex("^[A-Za-z0-9_]{4,}$")) }
            ?.takeIf { it.contains(Regex("[A-Za-z]{3}")) }
    }
}
