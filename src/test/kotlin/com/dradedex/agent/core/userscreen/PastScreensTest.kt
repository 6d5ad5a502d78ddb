package com.dradedex.agent.core.userscreen

import com.dradedex.agent.core.general.ViewPastScreens
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.tool.ActionPass
import com.dradedex.agent.core.tool.ToolConfig
import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.uistate.Interfaces
import com.dradedex.agent.core.uistate.ScreenFamily
import com.dradedex.agent.core.uistate.Surface
import com.dradedex.agent.core.uistate.tools.ScreenTool
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PhoneScreenStandIn
import stubs.PhoneScreenStandIn.Node

/** Screens the agent read and screens the user shared, looked at again with view_past_screens. */
@RunWith(RobolectricTestRunner::class)
class PastScreensTest {
    private val family = ScreenFamily("phone", "phone_", "currentApp", "screen.no_elements", "s")

    @Test
    fun earlierAndSharedScreensComeBack() {
        val phone = PhoneScreenStandIn(mapOf("home" to listOf(Node("text", "Inbox"), Node("button", "Compose"))), "home")
        val surface = object : Surface {
            override val id = "phone"
            override val screen = phone
            override val family = this@PastScreensTest.family
        }
        val tools = ToolDispatcher(
            emptyList(), ScreenTool.of(family) + ViewPastScreens, emptyList(),
            ToolConfig(
                visionEnabled = true, skills = null, recordFrames = true, vision = null, inlineScreen = false,
                adaptiveVision = false, memory = null, profile = null, utterances = null, conversationId = null, imageOps = null,
            ),
            { ctx -> Interfaces.attach(ctx, listOf(surface), stableRefs = true) },
            emptyMap(), emptyMap(), emptyMap(), emptyMap(),
        )
        fun call(name: String, args: String) = runBlocking { tools.execute(Part.ToolCall("c", name, args), ActionPass(), 1, null) }
        val read = call("phone_observe", "{}").content["screenshotId"]!!.jsonPrimitive.int
        // A screen the user shared, kept without its picture.
        tools.noteUserScreen(object : UserScreen {
            override val id = "u1"
            override val app = "Notes"
            override val packageName = "com.example.notes"
            override val takenAt = 0L
            override val blocked = false
            override val lines = listOf(UserScreenLine(10, 10, "Buy milk"))
            override val png: ByteArray? = null
        })
        val shared = read + 1
        val past = call("view_past_screens", """{"ids":[$read,$shared]}""")
        val shots = past.content["screenshots"] as JsonArray
        // The agent's read comes back as its picture, the shared screen as its text.
        assertEquals(JsonPrimitive(true), shots[0].jsonObject["imageAttached"])
        assertEquals(1, past.images.size + listOfNotNull(past.image).size)
        assertEquals("Notes", shots[1].jsonObject["elementsText"]!!.jsonPrimitive.content)
        assertEquals(JsonPrimitive(true), past.content["ok"])
    }
}
