package com.dradedex.agent.capsule

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.i18n.ResourceTexts
import com.dradedex.agent.i18n.UiText
import com.dradedex.agent.takeover.Takeover
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CapsuleModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before fun texts() { UiText.source = ResourceTexts { context.resources } }
    @After fun clear() { UiText.source = null }

    private fun run(key: String, state: TaskState, conv: String = "c-$key") =
        CapsuleRun(key, conv, state, Takeover.Stage.None, "goal $key")

    private fun inputs(runs: List<CapsuleRun>, mode: CapsuleMode = CapsuleMode.DuringTasks, open: Boolean = false, fg: Boolean = false) =
        CapsuleInputs(runs, mode, fg, true, true, open, null)

    @Test
    fun capsuleFollowsTasksPerMode() {
        val working = listOf(run("a", TaskState.Running(3, "", narration = "Opening  the\nsettings")))
        assertEquals(CapsuleView.Hidden, CapsuleModel().update(inputs(working, CapsuleMode.Off), 0))
        assertEquals(CapsuleView.Hidden, CapsuleModel().update(inputs(working, fg = true), 0))
        val shown = CapsuleModel().update(inputs(working), 0) as CapsuleView.Shown
        assertEquals(CapsuleKind.Running, shown.kind)
        assertEquals("Opening the settings", shown.text)
        assertEquals(AgentTaskPhase.Operating, shown.phase)
        // Without tasks the capsule shows only in Always mode, as the idle ball.
        assertEquals(CapsuleView.Hidden, CapsuleModel().update(inputs(emptyList()), 0))
        assertEquals(CapsuleKind.Idle, (CapsuleModel().update(inputs(emptyList(), CapsuleMode.Always), 0) as CapsuleView.Shown).kind)
    }

    @Test
    fun runThatNeedsYouLeadsUntilTheCardIsSeen() {
        val model = CapsuleModel()
        val runs = listOf(run("a", TaskState.Running(1, "")), run("b", TaskState.WaitingInput("Which one?")))
        val shown = model.update(inputs(runs), 0) as CapsuleView.Shown
        assertEquals(CapsuleKind.NeedAnswer, shown.kind)
        assertEquals("b", shown.runKey)
        assertEquals(1, shown.needCount)
        assertEquals(2, shown.count)
        assertTrue(shown.pill)
        model.update(inputs(runs, open = true), 10)
        assertFalse((model.update(inputs(runs), 20) as CapsuleView.Shown).pill)
        // The card lists the question first.
        assertEquals(listOf("b", "a"), model.cardRuns().map { it.run.key })
    }

    @Test
    fun endedRunLingersThenLeaves() {
        val model = CapsuleModel()
        val done = listOf(run("a", TaskState.Succeeded("ok")))
        val first = model.update(inputs(done), 1_000) as CapsuleView.Shown
        assertEquals(CapsuleKind.Done, first.kind)
        assertTrue(first.pill)
        assertEquals(1_000 + CapsuleModel.PILL_MS, model.nextChangeAt)
        assertFalse((model.update(inputs(done), 1_000 + CapsuleModel.PILL_MS) as CapsuleView.Shown).pill)
        assertEquals(CapsuleView.Hidden, model.update(inputs(done), 1_000 + CapsuleModel.LINGER_MS))
    }

    @Test
    fun cardPicksTheRunAndItsInput() {
        val model = CapsuleModel()
        val ask = run("q", TaskState.WaitingInput("Pick", listOf("A", "B")))
        model.update(inputs(listOf(ask)), 0)
        val card = CapsuleCards.of(model.cardRuns(), null, null) as CardView.Detail
        assertEquals(CardContent.Question("Pick", listOf("A", "B")), card.content)
        assertEquals(CardInputKind.Answer, CapsuleCards.input(card)?.kind)
        assertEquals("c-q", CapsuleCards.conversationOf(card))
        // Following a conversation whose run works shows its chat, which takes steering.
        val work = run("w", TaskState.Running(2, ""), conv = "c1")
        model.update(inputs(listOf(work)), 0)
        val chat = CapsuleCards.of(model.cardRuns(), "c1", null) as CardView.Chat
        assertEquals(CardInputKind.Steer, CapsuleCards.input(chat)?.kind)
        assertTrue(CapsuleCards.showsScreen(CapsuleCards.content(chat.run!!)))
        // Nothing running: a fresh idle chat starts a task in a new conversation.
        val fresh = CardView.Chat("old", fresh = true)
        assertEquals(fresh, CapsuleCards.of(emptyList(), null, fresh))
        assertEquals(CardInputKind.Start, CapsuleCards.input(fresh)?.kind)
        assertEquals(null, CapsuleCards.conversationOf(fresh))
    }

    @Test
    fun cardDragReleaseKeepsItsFraction() {
        val area = DockArea(1080, 0, 100, 1080, 1100, 0, 1080)
        val y = CardDocking.dragY(300, 150f, area, area, 400, 400)
        assertEquals(450, y)
        val f = CardDocking.release(y, area, 400)
        assertEquals(y, CardDocking.y(f, area, area, 400, 400))
        // Dragging past the bottom stops at the area's edge.
        assertEquals(700, CardDocking.dragY(300, 5_000f, area, area, 400, 400))
        assertEquals(1f, CardDocking.release(700, area, 400))
    }
}
