/*
 * Derives anchor labels and element selectors from screen snapshots. texts picks static skeleton
 * labels that lie outside scrollable or list containers. before and after trim those labels to at
 * most MAX per screen, and after keeps only labels that were absent from the previous screen.
 * selector and storedName record an element as its role, resourceId and name plus its position
 * among matching elements. elementAt resolves a tap point to the smallest element that covers it.
 */
package com.dradedex.agent.core.replay

import com.dradedex.agent.core.uistate.ScreenSnapshot
import com.dradedex.agent.core.uistate.UiElement

/**
 * 从屏幕快照中提取锚点标签，并为元素生成选择器。
 */

object RouteAnchors {
    const val MAX = 3
    private const val MAX_LEN = 12
    /**
     * Digits include full-width 0-9; such characters mark text like prices or counts that changes
     * between visits.
     */
    private val VOLATILE = Regex("""[0-9０-９¥￥$€£%]""")

    /** 可作锚点的标签：去空白后非空、不超过 [MAX_LEN] 个字符，且不含数字、货币符号、百分号等易变字符。 */
    fun stable(text: String): Boolean = text.trim().let {
        // Example: a short plain label passes, "¥12" fails on the currency sign, and a
        // 13-character label fails on length.
        it.isNotEmpty() && it.length <= MAX_LEN && !VOLATILE.containsMatchIn(it)
    }

    private val LIST_ROLES = setOf("list", "grid", "recycler", "scroll")

    private fun container(e: UiElement) =
        e.scrollable || e.role.lowercase() in LIST_ROLES

    /** [e] 完全落在容器 [c] 内（含边，自身除外）。 */
    private fun inside(e: UiElement, c: UiElement): Boolean = e !== c &&
            e.bounds.size == 4 && c.bounds.size == 4 &&
            e.bounds[0] >= c.bounds[0] && e.bounds[1] >= c.bounds[1] &&
            e.bounds[2] <= c.bounds[2] && e.bounds[3] <= c.bounds[3]

    /**
     * 一屏的锚点标签：不可编辑、本身不是容器、不在滚动容器／列表之内、名字稳定的元素，
     * 即静态骨架而非列表内容。有 resourceId 者居先，去重。
     */
    fun texts(s: ScreenSnapshot): List<String> {
        // Containers are collected once, so each element is checked against every container's
        // bounds; elements without four bound values never count as inside.
        val containers = s.elements.filter(::container)
        return s.elements
            .filter { !it.editable && !container(it) && containers.none { c -> inside(it, c) } && stable(it.name) }
            .sortedBy { it.resourceId == null }
            .map { it.name.trim() }
            .distinct()
    }

    /** 执行前的锚点：[s] 的标签中除去 [target] 自身名字者，至多 [MAX] 个。 */
    fun before(s: ScreenSnapshot?, target: UiElement?): Anchors {
        if (s == null) return Anchors(null, emptyList())
        val own = target?.name?.trim()
        return Anchors(s.packageName, texts(s).filter { it != own }.take(MAX))
    }

    /** 到达后的锚点：[after] 中新出现（[before] 中没有）的标签，至多 [MAX] 个。 */
    fun after(before: ScreenSnapshot?, after: ScreenSnapshot): Anchors {
        // A null before screen gives an empty set, so every label of the arrived screen counts as
        // new.
        val prev = before?.let { texts(it).toSet() } ?: emptySet()
        return Anchors(after.packageName, texts(after).filter { it !in prev }.take(MAX))
    }

    /**
     * 元素存入 Route 时记录的标签文本，也是 [selector] 判等所用的名字。
     *
     * 不可编辑元素记其稳定的 name；可编辑元素的 name 是用户数据，仅当它是提示文字（[UiElement.hint]）时才记，否则为空。
     */
    fun storedName(e: UiElement): String = when {
        !e.editable -> if (stable(e.name)) e.name.trim() else ""
        e.hint && stable(e.name) -> e.name.trim()   // 提示文字（占位符）
        else -> ""                                   // 编辑框的值是用户数据，不记文本
    }

    /**
     * 取 [e] 的选择器：nth 为在它之前 role、resourceId（及名字非空时的名字）相同的元素个数；
     * unique 表示全屏只有一个这样的元素。名字取自 [storedName]。
     */
    fun selector(s: ScreenSnapshot, e: UiElement): Selector {
        val name = storedName(e)
        fun same(other: UiElement) = other.role == e.role &&
            other.resourceId == e.resourceId && (name.isEmpty() || other.name.trim() == name)
        // Counts by identity among the elements that precede e; if e is not in the list, every
        // matching element is counted.
        val nth = s.elements.takeWhile { it !== e }.count(::same)
        val unique = s.elements.count(::same) == 1
        return Selector(e.role, name, e.resourceId, e.bounds, nth, unique)
    }

    /**
     * 取覆盖 (x,y) 的元素中面积最小者，面积相同时优先可点击的。
     */
    fun elementAt(s: ScreenSnapshot, x: Int, y: Int): UiElement? =
        s.elements.filter { it.bounds.size == 4 && x in it.bounds[0]..it.bounds[2] && y in it.bounds[1]..it.bounds[3] }
            .minWithOrNull(compareBy<UiElement> { (it.bounds[2] - it.bounds[0]).toLong() * (it.bounds[3] - it.bounds[1]) }.thenBy { !it.clickable })
}
