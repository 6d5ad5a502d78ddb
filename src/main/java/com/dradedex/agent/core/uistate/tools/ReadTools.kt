package com.dradedex.agent.core.uistate.tools

import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.bool
import com.dradedex.agent.core.tool.fail
import com.dradedex.agent.core.tool.ok
import com.dradedex.agent.core.tool.str
import com.dradedex.agent.core.uistate.Located
import com.dradedex.agent.core.uistate.ScreenFamily
import com.dradedex.agent.core.uistate.ScreenJson
import com.dradedex.agent.core.uistate.locatedInfo
import com.dradedex.agent.core.uistate.locator
import com.dradedex.agent.core.uistate.session
import com.dradedex.agent.core.vision.LocateResult
import com.dradedex.agent.core.vision.ScreenUnavailable
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put

/** Reads the screen: its elements, where it is and, when asked, a picture. */
internal class Observe(f: ScreenFamily) : ScreenTool(f, "observe") {
    override val verb = Verb.Observe
    override val label = "\u67e5\u770b\u5c4f\u5e55"
    override val risk = Risk.Read
    override val batchable = true
    override val def by lazy {
        ToolDef(name, describe(), mapOf("withImage" to bool("Also attach a screenshot of the screen.")))
    }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val withImage = a.bool("withImage", false) && ctx.config.visionEnabled
        return ctx.session.observe(withImage, ctx.config.adaptiveVision && ctx.config.visionEnabled)
    }
}

/** Lists the screen's elements, optionally only those whose name contains a text. */
internal class ListElements(f: ScreenFamily) : ScreenTool(f, "list_elements") {
    override val verb = Verb.ListElements
    override val label = "\u5217\u51fa\u5143\u7d20"
    override val risk = Risk.Read
    override val batchable = true
    override val def by lazy {
        ToolDef(name, describe(), mapOf(
            "filter" to str("Only elements whose name contains this text (case-insensitive)."),
            "role" to str("Only elements of this role, e.g. button, textbox, link."),
        ))
    }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val filter = a.str("filter", max = 200)?.lowercase()
        val role = a.str("role", max = 40)?.lowercase()
        val snap = ctx.session.snapshot()
        if (snap.protected) return fail("protected_content", Feedback.get("screen_unavailable"))
        val picked = snap.copy(elements = snap.elements.filter { e ->
            (filter == null || e.name.lowercase().contains(filter)) && (role == null || e.role.lowercase() == role)
        })
        val (elements, cut) = ScreenJson.elements(picked, LIMIT)
        return ok {
            put(family.placeKey, snap.packageName ?: snap.web?.url)
            put("snapshotId", snap.snapshotId)
            put("count", picked.elements.size)
            put("elements", elements)
            if (cut > 0) put("truncated", true)
        }
    }

    private companion object { const val LIMIT = 300 }
}

/** Finds a described element by sight and hands out a ref that tap and type_text accept. */
internal class FindVisually(f: ScreenFamily) : ScreenTool(f, "find_visually") {
    override val verb = Verb.FindVisually
    override val label = "\u89c6\u89c9\u67e5\u627e"
    override val risk = Risk.Read
    override val yieldsToSteer = true
    override val def by lazy {
        ToolDef(name, describe(), mapOf(
            "target" to str("What to find, as it looks: e.g. the blue send button at the bottom right."),
            "text" to str("The exact text or label the element shows, when it shows one."),
        ), listOf("target"))
    }

    override fun usable(ctx: ToolContext) = ctx.config.vision != null

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val target = a.str("target", max = 300)!!
        val text = a.str("text", max = 200)
        val locator = ctx.locator ?: return fail("vision_unavailable", Feedback.format("vision_unavailable", "error" to "no vision model"))
        val r = try {
            locator.locate(target, text)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ScreenUnavailable) {
            return fail(e.reason, e.message)
        }
        return when (r) {
            is LocateResult.NotFound -> fail(r.reason, r.message)
            is LocateResult.Found -> {
                ctx.locatedInfo[r.ref] = Located(target, r.readName, r.via, unverified = r.visionOnly)
                ok {
                    put("ref", r.ref)
                    put("snapshotId", r.hotkey)
                    put("x", r.x)
                    put("y", r.y)
                    put("bounds", JsonArray(r.bounds.map { JsonPrimitive(it) }))
                    r.readName?.let { put("reads", it) }
                    put("via", r.via)
                    r.viaNote?.let { put("note", it) }
                    if (r.visionOnly) put("visionOnly", true)
                }
            }
        }
    }
}
