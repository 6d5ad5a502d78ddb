package com.dradedex.agent.core.uistate

import kotlin.math.hypot

/**
 * What identifies an element across two reads of a screen: role, label and resource id, its
 * center in pixels, the last label before it ([nearLabel]), whether its label is a placeholder
 * and whether it sits in a list.
 */
data class ElementLocator(
    val role: String,
    val label: String,
    val resourceId: String?,
    val cx: Int,
    val cy: Int,
    val nearLabel: String?,
    val placeholder: Boolean,
    val inList: Boolean,
) {
    val centerX: Int get() = cx
    val centerY: Int get() = cy
}

private fun ElementLocator.sameKey(o: ElementLocator) =
    role == o.role && label == o.label && resourceId == o.resourceId

private fun ElementLocator.distance(o: ElementLocator) =
    hypot((centerX - o.centerX).toDouble(), (centerY - o.centerY).toDouble())

/**
 * Where [old] (one of [oldAll]) is among [newAll]. Candidates share its role, label and resource
 * id; the one with the same label before it wins, then the same place in order among its
 * twins, then the nearest. A match further than [STABLE_REF_MAX_SHIFT] of [scale] (the shorter
 * screen side) is [Relocation.Moved]; two equally near ones are [Relocation.Ambiguous].
 */
fun relocate(old: ElementLocator, oldAll: List<ElementLocator>, newAll: List<ElementLocator>, scale: Int): Relocation {
    val same = newAll.withIndex().filter { it.value.sameKey(old) }
    if (same.isEmpty()) return Relocation.Gone
    var pool = same.filter { it.value.nearLabel == old.nearLabel }.ifEmpty { same }
    if (pool.size > 1) {
        val twins = oldAll.filter { it.sameKey(old) }
        // The same number of twins on both screens: the k-th old twin is the k-th new one.
        if (twins.size == same.size) pool = listOf(same[twins.indexOfFirst { it === old }.coerceAtLeast(0)])
    }
    val byDistance = pool.sortedBy { it.value.distance(old) }
    val best = byDistance[0]
    if (byDistance.size > 1 && byDistance[1].value.distance(old) == best.value.distance(old)) return Relocation.Ambiguous
    return if (best.value.distance(old) > scale * STABLE_REF_MAX_SHIFT) Relocation.Moved else Relocation.Found(best.index)
}

/**
 * Whether the screen stayed put between two reads: the elements found once on both, outside
 * lists, moved no more than [tolerance] pixels at the median. False with no such element.
 */
fun stationary(old: List<ElementLocator>, new: List<ElementLocator>, tolerance: Double): Boolean {
    val shifts = old.filter { o -> !o.inList && old.count { it.sameKey(o) } == 1 }.mapNotNull { o ->
        new.singleOrNull { it.sameKey(o) }?.takeUnless { it.inList }?.distance(o)
    }.sorted()
    if (shifts.isEmpty()) return false
    return shifts[shifts.size / 2] <= tolerance
}
