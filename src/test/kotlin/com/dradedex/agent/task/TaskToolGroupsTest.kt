package com.dradedex.agent.task

import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.useStandInAsMain
import com.dradedex.agent.core.memory.NoteKind
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.record.RunStore
import com.dradedex.agent.settings.FeatureFlags
import com.dradedex.agent.settings.ProviderConfig
import com.dradedex.agent.settings.ThemeMode
import com.dradedex.agent.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.ModelServer

/** A run started from the chat offers the app's tool groups, each working on the app's own stores. */
@RunWith(RobolectricTestRunner::class)
class TaskToolGroupsTest {
    private val app = ApplicationProvider.getApplicationContext<HanaApp>()
    private val server = ModelServer(key = "sk-test")
    private var conversation = ""

    @Before
    fun model() {
        AndroidKeyStoreStandIn.install()
        app.providers.useStandInAsMain(server.baseUrl, ProviderConfig.Kind.Anthropic)
    }

    @After
    fun close() = server.close()

    /** Runs [goal] as the chat does; returns the run's id and what [tool] answered (null when not called). */
    private fun run(goal: String, tool: String? = null): Pair<String, String?> {
        conversation = app.conversations.newConversation()
        TaskService.start(app, goal, conversation)
        Robolectric.buildService(TaskService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitUntil { app.conversations.turns(conversation).isNotEmpty() }
        val runId = app.conversations.turns(conversation).last().runId!!
        return runId to RunStore(app).events(runId).filterIsInstance<RunEvent.ToolResult>().firstOrNull { it.tool == tool }?.resultJson
    }

    @Test
    fun whatARunSavesInMemoryALaterRunFinds() {
        val saved = run("""I drink green tea. call memory_save {"kind":"preference","content":"The user drinks green tea","quote":"I drink green tea"}""", "memory_save")
        assertTrue(saved.second, saved.second!!.contains("\"ok\":true"))
        assertEquals(NoteKind.added, app.conversations.turns(conversation).last().memoryNotes.single().kind)
        val found = run("""call memory_search {"query":"green tea"}""", "memory_search").second!!
        assertTrue(found, found.contains("The user drinks green tea"))
    }

    @Test
    fun aScheduledTaskIsAPlanThePlanStoreLists() {
        val made = run("""call schedule_task {"goal":"water the plants","at":"2031-05-01T09:00:00Z"}""", "schedule_task").second!!
        assertTrue(made, made.contains("\"ok\":true"))
        assertEquals(listOf("water the plants"), TriggerRuntime.list(app).map { it.goal })
    }

    @Test
    fun historyReadReadsAnEarlierRun() {
        val (earlier, _) = run("say hello")
        val read = run("""call history_read {"runId":"$earlier"}""", "history_read").second!!
        assertTrue(read, read.contains("say hello") && read.contains("Echo"))
    }

    @Test
    fun settingsAreListedAndSetOnlyWithSelfConfigOn() {
        assertEquals(null, run("""call settings_list {}""", "settings_list").second)
        FeatureFlags.get(app).setSelfConfig(true)
        val listed = run("""call settings_list {}""", "settings_list").second!!
        assertTrue(listed, listed.contains("appearance"))
        run("""call settings_set {"key":"appearance","value":"dark"}""", "settings_set")
        assertEquals(ThemeMode.Dark, FeatureFlags.get(app).themeMode())
    }

    @Test
    fun aSpawnedChildRunReturnsItsAnswer() {
        val child = run("""call spawn_agent {"goal":"find the opening hours"}""", "spawn_agent").second!!
        // The stand-in echoes the child's last user message: the guide index block, then its goal.
        assertTrue(child, child.contains("Echo: ") && child.contains("find the opening hours"))
        assertTrue(app.childRuns.all().any { it.result?.contains("find the opening hours") == true })
    }

    @Test
    fun knowledgeAndSkillsAnswerFromTheBundledCatalogAndSavedSkills() {
        val found = run("""call knowledge_search {"query":"timer"}""", "knowledge_search").second!!
        assertTrue(found, found.contains("\"name\":\"clock\""))
        val read = run("""call knowledge_read {"name":"app:clock"}""", "knowledge_read").second!!
        assertTrue(read, read.contains("phone_set_timer"))
        val skill = """---\nname: plant-care\ndescription: Water the balcony plants\n---\n## When to use\nWatering day.\n## Steps\n1. Fill the can."""
        val saved = run("""Keep how I water my plants. call skill_save {"markdown":"$skill","quote":"Keep how I water my plants"}""", "skill_save").second!!
        assertTrue(saved, saved.contains("\"ok\":true"))
        val skills = run("""call skill_search {"query":"water plants"}""", "skill_search").second!!
        assertTrue(skills, skills.contains("plant-care"))
    }
}
