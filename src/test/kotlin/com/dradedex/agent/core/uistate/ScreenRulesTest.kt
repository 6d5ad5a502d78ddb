package com.dradedex.agent.core.uistate

import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.visual.FrameChange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules screen reads and action verdicts rest on: tree quality, effect kinds, limit notices. */
class ScreenRulesTest {
    private fun el(ref: String, name: String, clickable: Boolean = true) =
        UiElement(ref, "button", name, 100, 100, listOf(0, 0, 200, 200), clickable = clickable)

    private fun snap(vararg e: UiElement, pkg: String? = "app", protected: Boolean = false) =
        ScreenSnapshot("s1", pkg, e.toList(), 1080, 2400, protected = protected)

    @Test
    fun treeQualityFollowsWhatTheTreeNames() {
        assertEquals(TreeQuality.Adequate, TreeAdequacy.ofTree(snap(el("@e1", "A"), el("@e2", "B"), el("@e3", "C"))).quality)
        // Mostly nameless controls: partial, and poor.
        val partial = TreeAdequacy.ofTree(snap(el("@e1", "A"), el("@e2", ""), el("@e3", ""), el("@e4", "")))
        assertEquals(TreeQuality.Partial, partial.quality)
        assertTrue(partial.poor)
        assertEquals(TreeQuality.Unusable, TreeAdequacy.ofTree(snap(el("@e1", ""))).quality)
        assertEquals(TreeQuality.Protected, TreeAdequacy.ofTree(snap(el("@e1", "A"), protected = true)).quality)
        // No window at all: nothing to judge.
        assertNull(TreeAdequacy.ofTree(snap(pkg = null)).quality)
    }

    @Test
    fun effectVerdicts() {
        val facts = PortFacts(null, null, verified = false, unsettled = false, openedOnUserScreen = null)
        val before = snap(el("@e1", "A"), el("@e2", "B"))
        // Another app in front is an app switch whatever else changed.
        val switched = ActionEffect.classify(Verb.Tap, before, before.copy(packageName = "other"), facts, null, null, null, false, false)
        assertEquals(EffectKind.AppSwitched, switched.kind)
        // Same tree, no visible frame change: no effect.
        val none = ActionEffect.classify(Verb.Tap, before, before, facts, FrameChange(0.0, null), null, null, false, false)
        assertEquals(EffectKind.NoEffect, none.kind)
        // Same tree but pixels moved in a corner: a small change.
        val small = ActionEffect.classify(Verb.Tap, before, before, facts, FrameChange(0.05, null), null, null, false, false)
        assertEquals(EffectKind.SmallChange, small.kind)
        // A poor tree can't show a change a nameless target made; a named target's can be seen.
        assertTrue(ActionEffect.treeBlind(Verb.Tap, TreeQuality.Partial, before, el("@e9", ""), null))
        assertFalse(ActionEffect.treeBlind(Verb.Tap, TreeQuality.Partial, before, el("@e1", "A"), null))
        assertFalse(ActionEffect.treeBlind(Verb.Tap, TreeQuality.Adequate, before, null, null))
    }

    @Test
    fun limitNoticesAreNewTextOnly() {
        val before = snap(el("@e1", "Send"))
        assertEquals("Too many requests, try again later",
            LimitNotice.find(before, snap(el("@e1", "Send"), el("@e2", "Too many requests, try again later"))))
        // A notice already shown before the action is not this action's.
        val shown = snap(el("@e1", "操作过于频繁"))
        assertNull(LimitNotice.find(shown, shown))
    }
}
