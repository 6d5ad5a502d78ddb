/*
 * Defines serializable checks on a ScreenSnapshot that can be nested with And, Or and Not, and
 * whose leaf checks test the package name, the visible texts or the resource ids. The companion
 * helpers collect trimmed, de-duplicated strings from the flat element list and from every
 * window's node tree. The leaf checks call these helpers again on every evaluation, so nothing is
 * cached between calls. findMatchingElement reads the same snapshot to pick one element by label
 * or resource id hint, in a fixed priority order.
 */
package com.dradedex.agent.core.replay

import com.dradedex.agent.core.uistate.ScreenSnapshot
import com.dradedex.agent.core.uistate.UiElement
import com.dradedex.agent.core.uistate.UiTreeNode
import kotlinx.serialization.Serializable

/**
 * Declarative checks for replay.
 * All checks are deterministic and run against [ScreenSnapshot].
 */
@Serializable
sealed interface MacroPredicate {
    fun evaluate(snapshot: ScreenSnapshot): Boolean

    @Serializable
    data class And(val predicates: List<MacroPredicate>) : MacroPredicate {
        /**
         * Uses Kotlin's all, which returns true for an empty list, so And(emptyList()) passes on
         * every snapshot.
         */
        override fun evaluate(snapshot: ScreenSnapshot): Boolean =
            predicates.all { it.evaluate(snapshot) }
    }

    @Serializable
    data class Or(val predicates: List<MacroPredicate>) : MacroPredicate {
        /**
         * Uses Kotlin's any, so Or(emptyList()) is always false.
         */
        override fun evaluate(snapshot: ScreenSnapshot): Boolean =
            predicates.any { it.evaluate(snapshot) }
    }

    @Serializable
    data class Not(val predicate: MacroPredicate) : MacroPredicate {
        override fun evaluate(snapshot: ScreenSnapshot): Boolean =
            !predicate.evaluate(snapshot)
    }

    /** Exact package name match. */
    @Serializable
    data class PackageEquals(val packageName: String) : MacroPredicate {
        override fun evaluate(snapshot: ScreenSnapshot): Boolean =
            snapshot.packageName == packageName
    }

    @Serializable
    data class PackageContains(
        val substring: String,
        val ignoreCase: Boolean = true,
    ) : MacroPredicate {
        override fun evaluate(snapshot: ScreenSnapshot): Boolean {
            // A snapshot with no package name fails here, which makes Not(PackageContains(...))
            // true for it.
            val pkg = snapshot.packageName ?: return false
            return pkg.contains(substring, ignoreCase)
        }
    }

    /** Any text anywhere in the snapshot (elements + window trees). */
    @Serializable
    data class TextContains(
        val text: String,
        val ignoreCase: Boolean = true,
    ) : MacroPredicate {
        override fun evaluate(snapshot: ScreenSnapshot): Boolean {
            // Blank search text counts as no match, so TextContains and TextAbsent given the same
            // blank text still return opposite results.
            if (text.isBlank()) return false
            return allSnapshotTexts(snapshot).any { it.contains(text, ignoreCase) }
        }
    }

    @Serializable
    data class TextAbsent(
        val text: String,
        val ignoreCase: Boolean = true,
    ) : MacroPredicate {
        override fun evaluate(snapshot: ScreenSnapshot): Boolean {
            // Mirrors the blank rule in TextContains: a blank text is treated as absent.
            if (text.isBlank()) return true
            return allSnapshotTexts(snapshot).none { it.contains(text, ignoreCase) }
        }
    }

    @Serializable
    data class AnyResourceIdContains(
        val hints: List<String>,
        val ignoreCase: Boolean = true,
    ) : MacroPredicate {
        override fun evaluate(snapshot: ScreenSnapshot): Boolean {
            val ids = allResourceIds(snapshot)
            // Blank hints are skipped, and an empty hints list yields false.
            return hints.any { hint ->
                hint.isNotBlank() && ids.any { it.contains(hint, ignoreCase) }
            }
        }
    }

    @Serializable
    data class AnyTextContains(
        val texts: List<String>,
        val ignoreCase: Boolean = true,
    ) : MacroPredicate {
        override fun evaluate(snapshot: ScreenSnapshot): Boolean {
            val all = allSnapshotTexts(snapshot)
            // Checks the candidates in order and stops at the first one found in any collected
            // text; blank candidates never match.
            return texts.any { candidate ->
                candidate.isNotBlank() && all.any { it.contains(candidate, ignoreCase) }
            }
        }
    }

    companion object {
        fun allSnapshotTexts(snapshot: ScreenSnapshot): List<String> {
            // LinkedHashSet drops duplicates but keeps first-seen order, so "OK" from an element
            // and " OK " from a tree node give one entry, placed where it was first seen.
            val out = LinkedHashSet<String>()
            fun add(value: String?) {
                val trimmed = value?.trim()
                if (!trimmed.isNullOrEmpty()) out.add(trimmed)
            }
            snapshot.elements.forEach {
                add(it.name)
                add(it.placeholder)
            }
            snapshot.windows.forEach { w ->
                add(w.title)
                // Depth-first, parent before children, so recursion depth equals the depth of the
                // node tree.
                fun walk(nodes: List<UiTreeNode>) {
                    for (n in nodes) {
                        add(n.text)
                        add(n.description)
                        add(n.hintText)
                        if (n.children.isNotEmpty()) walk(n.children)
                    }
                }
                walk(w.nodes)
            }
            return out.toList()
        }

        /**
         * Collects ids the same way as allSnapshotTexts, but window titles are not included.
         */
        fun allResourceIds(snapshot: ScreenSnapshot): List<String> {
            val out = LinkedHashSet<String>()
            fun add(value: String?) {
                val trimmed = value?.trim()
                if (!trimmed.isNullOrEmpty()) out.add(trimmed)
            }
            snapshot.elements.forEach { add(it.resourceId) }
            snapshot.windows.forEach { w ->
                fun walk(nodes: List<UiTreeNode>) {
                    for (n in nodes) {
                        add(n.resourceId)
                        if (n.children.isNotEmpty()) walk(n.children)
                    }
                }
                walk(w.nodes)
            }
            return out.toList()
        }

        /**
         * First element matching any candidate label: exact [UiElement.name] on clickable
         * elements, then on any element, then a name substring on clickable elements.
         * Falls back to resource id hints, preferring clickable elements.
         */
        fun findMatchingElement(
            snapshot: ScreenSnapshot,
            texts: List<String>,
            resourceIdHints: List<String> = emptyList(),
        ): UiElement? {
            // All three tiers run for one text before the next text is tried. For texts ["Save",
            // "OK"], a clickable "Save draft" is returned even when an exact "OK" element exists.
            // Only the element name is trimmed, so a candidate with surrounding spaces will not
            // match exactly.
            for (text in texts) {
                if (text.isBlank()) continue
                val clickable = snapshot.elements.firstOrNull {
                    it.clickable && it.name.trim().equals(text, ignoreCase = true)
                }
                if (clickable != null) return clickable
                val any = snapshot.elements.firstOrNull {
                    it.name.trim().equals(text, ignoreCase = true)
                }
                if (any != null) return any
                val partial = snapshot.elements.firstOrNull {
                    it.clickable && it.name.trim().contains(text, ignoreCase = true)
                }
                if (partial != null) return partial
            }
            // Hints are used only when no label tier matched for any text.
            for (hint in resourceIdHints) {
                if (hint.isBlank()) continue
                val byId = snapshot.elements.firstOrNull {
                    it.clickable && it.resourceId?.contains(hint, ignoreCase = true) == true
                } ?: snapshot.elements.firstOrNull {
                    it.resourceId?.contains(hint, ignoreCase = true) == true
                }
                if (byId != null) return byId
            }
            // Also returned when both lists are empty or contain only blank entries.
            return null
        }
    }
}
