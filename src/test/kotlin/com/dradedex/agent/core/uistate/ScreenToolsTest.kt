package com.dradedex.agent.core.uistate

import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.tool.ActionPass
import com.dradedex.agent.core.tool.ToolConfig
import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.uistate.tools.ScreenTool
import com.dradedex.agent.core.vision.VisionService
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PhoneScreenStandIn
import stubs.PhoneScreenStandIn.Node

/** The phone_* screen tools through the dispatcher and the run's screen layer, on the phone screen stand-in. */
@RunWith(RobolectricTestRunner::class)
class ScreenToolsTest {
    private val family = ScreenFamily("phone", "phone_", "currentApp", "screen.no_elements", "s", routable = true)

    private fun shop() = PhoneScreenStandIn(
        mapOf(
            "home" to listOf(
                Node("text", "Shop"), Node("textbox", "Search", editable = true, submit = "results"),
                Node("button", "Cart", link = "cart"), Node("button", "Orders", link = "orders"),
            ),
            "results" to (1..20).map { Node("link", "Item $it", link = "item") },
            "cart" to listOf(Node("text", "Your cart is empty")),
            "item" to listOf(Node("button", "Add to cart")),
            "orders" to listOf(Node("text", "No orders")),
        ),
        "home",
    )

    private fun dispatcher(screen: ScreenPort, vision: VisionService? = null): ToolDispatcher {
        val surface = object : Surface {
            override val id = "phone"
            override val screen = screen
            override val family = this@ScreenToolsTest.family
        }
        return ToolDispatcher(
            emptyList(), ScreenTool.of(family), emptyList(),
            ToolConfig(
                visionEnabled = vision != null, skills = null, recordFrames = false, vision = vision, inlineScreen = true,
                adaptiveVision = false, memory = null, profile = null, utterances = null, conversationId = null,
                imageOps = vision?.ops,
            ),
            { ctx -> Interfaces.attach(ctx, listOf(surface), stableRefs = true) },
            emptyMap(), emptyMap(), emptyMap(), emptyMap(),
        )
    }

    private fun ToolDispatcher.call(name: String, args: String = "{}"): JsonObject =
        runBlocking { execute(Part.ToolCall("c", name, args), ActionPass(), 1, null) }.content

    private fun JsonObject.ok() = this["ok"] == JsonPrimitive(true)

    /** The ref of the element named [name] in a read, with the read's snapshot id. */
    private fun JsonObject.refOf(name: String): String {
        val e = (this["elements"] as JsonArray).map { it.jsonObject }.first { it["name"]?.jsonPrimitive?.content == name }
        return """"ref":"${e["ref"]!!.jsonPrimitive.content}","snapshotId":"${this["snapshotId"]!!.jsonPrimitive.content}""""
    }

    @Test
    fun screenToolsReadAndDriveThePhone() {
        val phone = shop()
        val tools = dispatcher(phone)
        val home = tools.call("phone_observe")
        assertTrue(home.toString(), home.ok())
        assertEquals("com.example.shop", home["currentApp"]!!.jsonPrimitive.content)

        // A tap on a ref follows it, reports the change and shows the screen after it.
        val tap = tools.call("phone_tap", "{${home.refOf("Cart")}}")
        assertTrue(tap.toString(), tap.ok())
        assertEquals(JsonPrimitive(true), tap["changed"])
        assertTrue(tap.toString(), tap["screen"].toString().contains("Your cart is empty"))
        assertEquals("cart", phone.page)

        assertTrue(tools.call("phone_back").ok())
        assertEquals("home", phone.page)

        // Typing into the search field and submitting opens the results.
        val again = tools.call("phone_observe")
        val typed = tools.call("phone_type_text", """{${again.refOf("Search")},"text":"tea","submit":true}""")
        assertTrue(typed.toString(), typed.ok())
        assertEquals("results", phone.page)
        assertTrue(phone.inputs.contains("type @e2 tea"))

        val items = tools.call("phone_list_elements", """{"filter":"item 1"}""")
        // Eight rows are shown at a time: of those only "Item 1" matches.
        assertEquals(JsonPrimitive(1), items["count"])
        assertTrue(tools.call("phone_scroll", """{"direction":"down"}""").ok())
        assertTrue(tools.call("phone_swipe", """{"x1":500,"y1":800,"x2":500,"y2":200}""").ok())
        assertTrue(phone.inputs.contains("swipe 540,1920 540,480"))
        val key = tools.call("phone_press_key", """{"key":"enter"}""")
        assertTrue(key.toString(), key.ok())
        assertTrue(phone.inputs.contains("key Enter"))

        val check = tools.call("phone_diagnose")
        assertEquals("normal", check["state"]!!.jsonPrimitive.content)
        assertEquals(JsonPrimitive(true), check["usable"])
    }

    @Test
    fun staleRefsBadArgumentsAndDeadEndsAreReported() {
        val phone = shop()
        val tools = dispatcher(phone)
        val home = tools.call("phone_observe")
        assertTrue(tools.call("phone_tap", "{${home.refOf("Orders")}}").ok())
        // The Cart ref of the home read names nothing on the orders page.
        val stale = tools.call("phone_tap", "{${home.refOf("Cart")}}")
        assertEquals(stale.toString(), "ref_expired", stale["error"]!!.jsonPrimitive.content)
        assertEquals("orders", phone.page)
        // A coordinate tap needs both coordinates.
        val half = tools.call("phone_tap", """{"x":500}""")
        assertEquals("invalid_arguments", half["error"]!!.jsonPrimitive.content)
        assertEquals("y", half["field"]!!.jsonPrimitive.content)
        // Scrolling a page that fits moves nothing: the verdict says the end was reached.
        val end = tools.call("phone_scroll", """{"direction":"down"}""")
        assertTrue(end.ok())
        assertEquals(JsonPrimitive(true), end["atEnd"])
        assertEquals("none", end["effect"]!!.jsonObject["kind"]!!.jsonPrimitive.content)
        // An unknown key is refused with the keys the screen takes.
        val key = tools.call("phone_press_key", """{"key":"F13"}""")
        assertEquals("key", key["field"]!!.jsonPrimitive.content)
    }
}
