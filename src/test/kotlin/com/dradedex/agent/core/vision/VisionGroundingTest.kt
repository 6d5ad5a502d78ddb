package com.dradedex.agent.core.vision

import com.dradedex.agent.core.model.Capabilities
import com.dradedex.agent.core.model.OpenAiChatWire
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.model.ProviderChatModel
import com.dradedex.agent.core.tool.ActionPass
import com.dradedex.agent.core.tool.ToolConfig
import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.uistate.Interfaces
import com.dradedex.agent.core.uistate.ScreenFamily
import com.dradedex.agent.core.uistate.Surface
import com.dradedex.agent.core.uistate.VisibleTextLine
import com.dradedex.agent.core.uistate.tools.ScreenTool
import com.dradedex.agent.vision.ModelVision
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ModelServer
import stubs.PhoneScreenStandIn
import stubs.PhoneScreenStandIn.Node

/** Locating an element on a screenshot through the vision model, and tapping what was found. */
@RunWith(RobolectricTestRunner::class)
class VisionGroundingTest {
    private val family = ScreenFamily("phone", "phone_", "currentApp", "screen.no_elements", "s")

    private fun vision(server: ModelServer, verified: Boolean) = ModelVision(
        ProviderChatModel(
            "stub-small", Capabilities(vision = true, groundingVerified = verified), OpenAiChatWire, OkHttpClient(),
            server.baseUrl + "/v1", { "sk" },
        ),
    )

    private val phone = PhoneScreenStandIn(
        mapOf(
            "home" to listOf(Node("text", "Shop"), Node("text", "Deals"), Node("button", "", link = "cart")),
            "cart" to listOf(Node("text", "Your cart is empty")),
        ),
        "home",
    )

    @Test
    fun theVisionModelLocatesAnElementThatIsThenTapped() {
        ModelServer().use { server ->
            val vision = vision(server, verified = true)
            val surface = object : Surface {
                override val id = "phone"
                override val screen = phone
                override val family = this@VisionGroundingTest.family
            }
            val tools = ToolDispatcher(
                emptyList(), ScreenTool.of(family), emptyList(),
                ToolConfig(
                    visionEnabled = true, skills = null, recordFrames = false, vision = vision, inlineScreen = false,
                    adaptiveVision = false, memory = null, profile = null, utterances = null, conversationId = null,
                    imageOps = vision.ops,
                ),
                { ctx -> Interfaces.attach(ctx, listOf(surface), stableRefs = true) },
                emptyMap(), emptyMap(), emptyMap(), emptyMap(),
            )
            fun call(name: String, args: String) =
                runBlocking { tools.execute(Part.ToolCall("c", name, args), ActionPass(), 1, null) }.content
            // The stand-in model answers with the box its question names; the third row holds the
            // unnamed cart button.
            val found = call("phone_find_visually", """{"target":"the cart icon at [400, 260, 600, 300]"}""")
            assertEquals(found.toString(), JsonPrimitive(true), found["ok"])
            assertEquals("vision", found["via"]!!.jsonPrimitive.content)
            val ref = found["ref"]!!.jsonPrimitive.content
            val sid = found["snapshotId"]!!.jsonPrimitive.content
            val tap = call("phone_tap", """{"ref":"$ref","snapshotId":"$sid"}""")
            assertEquals(tap.toString(), JsonPrimitive(true), tap["ok"])
            assertEquals("cart", phone.page)
        }
    }

    @Test
    fun unconfirmedOrMissingBoxesAreNotFound() = runBlocking {
        ModelServer().use { server ->
            val locator = Locator(phone, vision(server, verified = false), LocateRegistry(), family)
            // No box in the answer: not found, and nothing is registered.
            val none = locator.locate("the settings gear", null)
            assertTrue(none is LocateResult.NotFound)
            assertEquals("not_found", (none as LocateResult.NotFound).reason)
            // Two boxes in one answer contradict each other.
            val two = locator.locate("either [100, 100, 200, 200] or [300, 300, 400, 400]", null)
            assertEquals("not_found", (two as LocateResult.NotFound).reason)
        }
    }

    @Test
    fun onScreenTextIsFoundThroughOcr() = runBlocking {
        ModelServer().use { server ->
            // Nameless buttons: only the recognizer's reading of the pixels says which is which.
            val bare = PhoneScreenStandIn(mapOf("pay" to listOf(Node("button", "", link = "done"), Node("button", "", link = "done"))), "pay")
            bare.ocr = listOf(VisibleTextLine("Cancel", listOf(300, 100, 700, 140)), VisibleTextLine("Checkout", listOf(300, 180, 700, 220)))
            val found = Locator(bare, vision(server, verified = false), LocateRegistry(), family).locate("checkout button", "Checkout")
            found as LocateResult.Found
            assertEquals("local_ocr", found.via)
            assertEquals(500 to 200, found.x to found.y)
        }
    }
}
