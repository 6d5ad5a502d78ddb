package com.dradedex.agent.core.tool

import com.dradedex.agent.core.observation.ObsKind
import com.dradedex.agent.core.observation.Observation
import com.dradedex.agent.core.observation.Place
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToolArgsTest {
    // Declared the way the phone tools declare theirs: named properties, bounded integers.
    private val waitDef = ToolDef(
        name = "phone_wait",
        description = "Wait for the screen.",
        params = mapOf(
            "condition" to str("appear or disappear.", listOf("appear", "disappear")),
            "timeoutMs" to int_("Maximum wait in milliseconds.", min = 0, max = 30000),
        ),
        required = listOf("condition"),
    )

    /** What the dispatcher does with a call's raw arguments before the tool runs. */
    private fun check(def: ToolDef, json: String): Pair<Args?, ToolExecution?> = try {
        Args(def, Json.parseToJsonElement(json).jsonObject) to null
    } catch (e: ArgError) {
        null to invalidArguments(e)
    }

    @Test
    fun argumentErrorsReachTheModelAsInvalidArguments() {
        val (args, _) = check(waitDef, """{"condition":"appear","timeoutMs":500}""")
        assertEquals("appear", args!!.str("condition"))
        assertEquals(500, args.int_("timeoutMs", 0, 30000))

        val (_, missing) = check(waitDef, """{"timeoutMs":500}""")
        assertEquals(JsonPrimitive(false), missing!!.content["ok"])
        assertEquals("invalid_arguments", missing.content["error"]!!.jsonPrimitive.content)
        assertEquals("condition", missing.content["field"]!!.jsonPrimitive.content)
        assertEquals("condition: required", missing.content["message"]!!.jsonPrimitive.content)

        // A value out of the declared range is refused when read, naming the field.
        val bad = try {
            Args(waitDef, Json.parseToJsonElement("""{"condition":"appear","timeoutMs":99999}""").jsonObject)
                .int_("timeoutMs", 0, 30000)
            null
        } catch (e: ArgError) {
            invalidArguments(e)
        }
        assertEquals("timeoutMs: must be between 0 and 30000", bad!!.content["message"]!!.jsonPrimitive.content)

        assertEquals("unknown_tool", unknownTool("finish", "reply with text").content["error"]!!.jsonPrimitive.content)
    }

    @Test
    fun evidenceLogKeepsScreenReadsAndUserWordsApart() {
        val log = EvidenceLog { 42L }
        repeat(4) { log.observe(Observation(ObsKind.Read, "screen $it", "phone", Place.app("a.b"))) }
        assertEquals(listOf("screen 1", "screen 2", "screen 3"), log.recentReads.toList())
        // Output of a command is booked but is no screen read.
        val out = Observation(ObsKind.Output, "ls", "sandbox", Place.command("ls"))
        assertEquals(out, log.observe(out))
        assertNull(log.observe(out))
        assertEquals(3, log.recentReads.size)
        // The user's words become facts and are not booked.
        assertNull(log.observe(Observation(ObsKind.UserSaid, "use the blue one")))
        assertEquals(listOf("use the blue one"), log.userFacts.toList())
    }
}
