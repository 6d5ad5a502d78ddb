package com.dradedex.agent.core.cap.phone

import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.tool.ActionPass
import com.dradedex.agent.core.tool.ToolConfig
import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.uistate.Interfaces
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PhoneScreenStandIn
import stubs.PhoneScreenStandIn.Node

/** The phone's own tools through the dispatcher and the phone capability, on the phone screen stand-in. */
@RunWith(RobolectricTestRunner::class)
class PhoneToolsTest {
    private fun phone() = PhoneScreenStandIn(
        mapOf("home" to listOf(Node("text", "Shop"), Node("button", "Cart", link = "home"))),
        "home",
        packageName = "com.android.launcher",
        apps = mapOf("com.example.shop" to "Shop", "com.example.notes" to "Notes", "com.example.maps" to "Maps"),
        linkHandlers = mapOf("shop" to "com.example.shop", "https" to "com.example.maps"),
    )

    private fun dispatcher(screen: PhoneScreenStandIn, deepLinks: Boolean = false): ToolDispatcher {
        val cap = PhoneCapability(screen, deepLinks)
        return ToolDispatcher(
            listOf(cap), cap.tools(), emptyList(),
            ToolConfig(
                visionEnabled = false, skills = null, recordFrames = false, vision = null, inlineScreen = true,
                adaptiveVision = false, memory = null, profile = null, utterances = null, conversationId = null,
                imageOps = null,
            ),
            { ctx -> Interfaces.attach(ctx, listOf(cap.surface), stableRefs = true) },
            emptyMap(), emptyMap(), emptyMap(), emptyMap(),
        )
    }

    private fun ToolDispatcher.call(name: String, args: String = "{}"): JsonObject =
        runBlocking { execute(Part.ToolCall("c", name, args), ActionPass(), 1, null) }.content

    private fun JsonObject.ok() = this["ok"] == JsonPrimitive(true)
    private fun JsonObject.str(k: String) = this[k]!!.jsonPrimitive.content

    @Test
    fun phoneToolsOpenAppsLinksAndRunCommands() {
        val phone = phone()
        val tools = dispatcher(phone)

        val apps = tools.call("phone_list_apps", """{"filter":"no"}""")
        assertTrue(apps.toString(), apps.ok())
        assertEquals(JsonPrimitive(1), apps["count"])
        assertEquals("com.example.notes", (apps["apps"] as JsonArray).single().let { (it as JsonObject).str("package") })

        // An app named by its label resolves to its package through the installed apps.
        val launch = tools.call("phone_launch_app", """{"package":"Notes"}""")
        assertTrue(launch.toString(), launch.ok())
        assertEquals("com.example.notes", launch.str("package"))
        assertEquals("com.example.notes", phone.front)

        // A web link opens in the app named with it; a settings page needs no package.
        val web = tools.call("phone_open_link", """{"uri":"https://maps.example/place/1","package":"com.example.maps"}""")
        assertTrue(web.toString(), web.ok())
        assertEquals("com.example.maps", phone.front)
        assertTrue(tools.call("phone_open_link", """{"action":"android.settings.WIFI_SETTINGS"}""").ok())
        assertEquals("com.android.settings", phone.front)

        val echo = tools.call("phone_system_command", """{"command":"echo hello phone"}""")
        assertTrue(echo.toString(), echo.ok())
        assertEquals(JsonPrimitive(0), echo["exitCode"])
        assertTrue(echo.str("output"), echo.str("output").contains("hello phone"))
        assertTrue(phone.inputs.contains("sh echo hello phone"))
    }

    @Test
    fun linkPolicyAndCommandSteeringRefuse() {
        val phone = phone()
        val off = dispatcher(phone)
        // An app's own link needs deep links on; a web link needs the app that opens it; a
        // blocked scheme is refused before anything opens.
        assertEquals("deep_links_off", off.call("phone_open_link", """{"uri":"shop://cart"}""").str("error"))
        assertEquals("link_refused", off.call("phone_open_link", """{"uri":"https://maps.example/x"}""").str("error"))
        assertEquals("link_refused", off.call("phone_open_link", """{"uri":"javascript:alert(1)","package":"com.example.shop"}""").str("error"))
        assertFalse(phone.inputs.any { it.startsWith("link") })
        val on = dispatcher(phone, deepLinks = true)
        assertTrue(on.call("phone_open_link", """{"uri":"shop://cart"}""").ok())
        assertEquals("com.example.shop", phone.front)

        // A tap sent as a shell command runs once with a pointer to phone_tap, then is refused.
        val first = off.call("phone_system_command", """{"command":"input tap 10 20"}""")
        assertEquals(JsonPrimitive(127), first["exitCode"])
        assertTrue(first.toString(), first.containsKey("hint"))
        val again = off.call("phone_system_command", """{"command":"input tap 10 20"}""")
        assertEquals("use_phone_tool", again.str("error"))
        assertEquals(1, phone.inputs.count { it == "sh input tap 10 20" })
        // Two failed commands in a row add the failed-again notice; a success resets the count.
        off.call("phone_system_command", """{"command":"false"}""")
        assertTrue(off.call("phone_system_command", """{"command":"false"}""").str("hint").isNotBlank())
        assertFalse(off.call("phone_system_command", """{"command":"echo ok"}""").containsKey("hint"))
    }
}
