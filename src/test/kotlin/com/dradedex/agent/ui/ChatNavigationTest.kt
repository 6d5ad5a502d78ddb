package com.dradedex.agent.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatNavigationTest {
    @Test
    fun drawerPagesReopenTheDrawerOnTheWayBack() {
        val stack = NavStack()
        assertEquals(Route.Chat, stack.current)
        assertFalse(stack.canGoBack)
        stack.pushFromDrawer(Route.Screens)
        assertEquals(Route.Screens, stack.current)
        stack.back()
        assertEquals(Route.Chat, stack.current)
        assertTrue(stack.reopenDrawer)
        DrawerReopenedRef(stack)()
        assertFalse(stack.reopenDrawer)
        // Onboarding pages stand alone: there is nothing to go back to.
        stack.push(Route.Settings)
        stack.show(Route.Welcome)
        assertFalse(stack.canGoBack)
        stack.reset()
        assertEquals(Route.Chat, stack.current)
    }

    @Test
    fun streamingReplyParsesWithAnOpenCodeFence() {
        val blocks = MarkdownModel.parseStreaming("Run this:\n\n```sh\nls -la")
        assertEquals(MdBlock.Code("sh", "ls -la\n"), blocks.last())
        assertEquals("Run this:", (blocks.first() as MdBlock.Para).text.text)
        // A half-typed emphasis marker is not shown while the reply grows.
        assertEquals("Hello ", StreamingMarkdown.preview("Hello **"))
        assertEquals("a\n\nb", MarkdownModel.toPlainText("a\n\n---\n\nb"))
        // The cached stream parse keeps a closed code block with a blank line whole and finds a
        // link defined in another paragraph.
        val cached = MarkdownModel.parseStreamingCached("```\na\n\nb\n```\n\nSee [docs][d].\n\n[d]: https://example.com\n\nMore")
        assertEquals(MdBlock.Code("", "a\n\nb\n"), cached.first())
        assertEquals("See docs.", (cached[1] as MdBlock.Para).text.text)
        assertEquals(1, (cached[1] as MdBlock.Para).text.getLinkAnnotations(0, 9).size)
    }
}
