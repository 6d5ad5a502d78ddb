package com.dradedex.agent.core.uistate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RefStabilizerTest {

    private fun el(ref: String, name: String, x: Int, y: Int, id: String? = null) = UiElement(
        ref = ref, role = "Button", name = name, centerX = x, centerY = y,
        bounds = listOf(normalize(x - 50, 1080), normalize(y - 20, 2400), normalize(x + 50, 1080), normalize(y + 20, 2400)),
        resourceId = id, clickable = true,
    )

    private fun snap(id: String, pkg: String, vararg els: UiElement) =
        ScreenSnapshot(snapshotId = id, packageName = pkg, elements = els.toList(), width = 1080, height = 2400)

    @Test
    fun refsStayAcrossReadsOfOnePackageAndMapBackToThePort() {
        val st = RefStabilizer()
        val first = st.next(snap("p1", "com.shop", el("@e1", "Cart", 100, 200), el("@e2", "Buy", 500, 2200)))
        assertEquals(listOf("@e1", "@e2"), first.elements.map { it.ref })

        // The port renumbers after a new element appears on top; the model refs stay.
        val second = st.next(
            snap("p2", "com.shop", el("@e1", "Sale", 540, 100), el("@e2", "Cart", 100, 200), el("@e3", "Buy", 500, 2200)),
        )
        val byName = second.elements.associate { it.name to it.ref }
        assertEquals("@e1", byName["Cart"])
        assertEquals("@e2", byName["Buy"])
        assertEquals("@e3", byName["Sale"])
        assertEquals("s2", second.screen.snapshotId)

        // "Buy" cited from the first snapshot still dispatches to its new port ref.
        assertEquals(Resolved.Current("@e3", "p2", true), st.resolve("@e2", "s1"))
        // "Sale" was born after s1, so citing it from s1 is stale, as is an unknown snapshot.
        assertEquals(Resolved.Stale, st.resolve("@e3", "s1"))
        assertEquals(Resolved.Stale, st.resolve("@e1", "s9"))

        // Another package starts fresh refs.
        val other = st.next(snap("p3", "com.mail", el("@e1", "Cart", 100, 200)))
        assertNotEquals("@e1", other.elements.single().ref)
    }

    @Test
    fun relocationTellsGoneMovedAndAmbiguous() {
        fun loc(label: String, x: Int, y: Int, near: String? = null) =
            ElementLocator("Button", label, null, x, y, near, false, false)
        val old = loc("OK", 500, 1000)
        assertEquals(Relocation.Found(1), relocate(old, listOf(old), listOf(loc("No", 1, 1), loc("OK", 510, 1010)), 1080))
        assertEquals(Relocation.Gone, relocate(old, listOf(old), listOf(loc("No", 1, 1)), 1080))
        // 0.15 of 1080 is 162 px: a jump of 600 px is a move, not the same element.
        assertEquals(Relocation.Moved, relocate(old, listOf(old), listOf(loc("OK", 500, 1600)), 1080))
        assertEquals(Relocation.Ambiguous, relocate(old, listOf(old), listOf(loc("OK", 450, 1000), loc("OK", 550, 1000)), 1080))
    }
}
