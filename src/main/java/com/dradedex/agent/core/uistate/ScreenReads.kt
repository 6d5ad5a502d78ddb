package com.dradedex.agent.core.uistate

import com.dradedex.agent.core.access.AppAccessDenied
import com.dradedex.agent.core.prompt.Feedback
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** An app access refusal is never swallowed by a read that falls back on failure. */
fun rethrowAppAccess(e: Throwable) {
    if (e is AppAccessDenied) throw e
}

/** One element as the model is shown it. */
internal fun elementJson(e: UiElement): JsonObject = buildJsonObject {
    put("ref", e.ref)
    put("role", e.role)
    if (e.name.isNotEmpty()) put("name", e.name)
    if (e.hint) put("hint", true)
    e.resourceId?.let { put("id", it) }
    if (e.clickable) put("clickable", true)
    if (e.editable) put("editable", true)
    if (e.scrollable) put("scrollable", true)
    if (e.focused) put("focused", true)
    if (e.secret) put("password", true)
    e.placeholder?.let { put("placeholder", it) }
    if (e.states.isNotEmpty()) put("states", JsonArray(e.states.map { JsonPrimitive(it) }))
    put("bounds", JsonArray(e.bounds.map { JsonPrimitive(it) }))
}

/** The element list of a screen read. */
object ScreenJson {
    /** The first [limit] elements as JSON, and how many were cut. */
    fun elements(s: ScreenSnapshot, limit: Int): Pair<JsonArray, Int> {
        val shown = s.elements.take(limit)
        return JsonArray(shown.map(::elementJson)) to (s.elements.size - shown.size)
    }
}

/** The text lines read off the screen's pixels. */
object VisibleText {
    /** Below this confidence a line is taken as noise. */
    private const val MIN_CONFIDENCE = 0.4f

    fun json(lines: List<VisibleTextLine>): JsonArray = buildJsonArray {
        lines.forEach { l ->
            add(buildJsonObject {
                put("text", l.text)
                put("bounds", JsonArray(l.bounds.map { JsonPrimitive(it) }))
            })
        }
    }

    /** Lines with some letter or digit and, where the recognizer says, enough confidence. */
    fun legible(lines: List<VisibleTextLine>): List<VisibleTextLine> = lines.filter { l ->
        l.text.any { it.isLetterOrDigit() } && (l.confidence == null || l.confidence >= MIN_CONFIDENCE)
    }

    /** Lines whose text no element of [s] already names. */
    fun missing(s: ScreenSnapshot, lines: List<VisibleTextLine>): List<VisibleTextLine> {
        val names = s.elements.mapNotNull { e -> e.name.trim().lowercase().takeIf { it.isNotEmpty() } }
        return lines.filter { l ->
            val t = l.text.trim().lowercase()
            names.none { it == t || it.contains(t) }
        }
    }
}

/** A coarse map of where things are on a phone screen: top bar, content and bottom bar. */
object ScreenMap {
    private const val TOP = 120
    private const val BOTTOM = 880

    fun json(s: ScreenSnapshot, text: List<VisibleTextLine>): JsonObject? {
        if (s.protected || (s.elements.isEmpty() && text.isEmpty())) return null
        fun band(b: List<Int>): String = when {
            b.size < 4 -> "content"
            b[3] <= TOP -> "top"
            b[1] >= BOTTOM -> "bottom"
            else -> "content"
        }
        val bands = linkedMapOf("top" to mutableListOf<String>(), "content" to mutableListOf(), "bottom" to mutableListOf())
        s.elements.filter { it.clickable && it.name.isNotBlank() }.forEach { bands.getValue(band(it.bounds)) += it.ref }
        text.forEachIndexed { i, l -> bands.getValue(band(l.bounds)) += "@v_txt$i" }
        return buildJsonObject {
            bands.forEach { (k, v) -> if (v.isNotEmpty()) put(k, JsonArray(v.map { JsonPrimitive(it) })) }
        }.takeIf { it.isNotEmpty() }
    }
}

/** The input fields of a screen: their names and the focused one. */
class InputFields(val names: List<String>, val focused: String?)

fun inputFields(s: ScreenSnapshot): InputFields {
    val fields = s.elements.filter { it.editable }
    fun label(e: UiElement) = e.name.ifBlank { e.placeholder ?: e.ref }
    return InputFields(fields.map(::label), fields.firstOrNull { it.focused }?.let(::label))
}

/** The text of one read as kept in the evidence: where it is, then each named element. */
fun observationText(s: ScreenSnapshot, ocr: List<VisibleTextLine>): String {
    if (s.protected) return ""
    val lines = ArrayList<String>()
    s.elements.forEach { e ->
        if (e.name.isNotBlank()) lines += "${e.role}: ${e.name}"
    }
    ocr.forEach { lines += "text: ${it.text}" }
    if (lines.isEmpty()) return ""
    val place = s.web?.url ?: s.packageName ?: s.unreadableApp
    return (listOfNotNull(place) + lines).joinToString("\n")
}

/** The names on a screen, one a line, as a screenshot's recall keeps them. */
fun screenText(s: ScreenSnapshot): String =
    if (s.protected) "" else s.elements.mapNotNull { e -> e.name.takeIf { it.isNotBlank() } }.joinToString("\n")

/** A page dialog as the model is shown it. */
fun dialogJson(d: PageDialog): JsonObject = buildJsonObject {
    put("kind", d.kind)
    put("message", d.message)
    d.defaultText?.let { put("defaultText", it) }
}

/** The note on an app an action opened elsewhere. */
fun openedHint(o: OpenedElsewhere): String =
    Feedback.format(if (o.onUserScreen) "opened.user_screen" else "opened.elsewhere", "app" to o.packageName)

/** The interface delta between what the model was shown and a new model snapshot. */
object InterfaceUpdate {
    fun between(shown: ModelSnapshot?, now: ModelSnapshot, canCompose: Boolean, limit: Int): JsonObject {
        val screen = now.screen
        val base = shown
        if (base == null || !canCompose || base.port.packageName != screen.packageName) {
            val (elements, cut) = ScreenJson.elements(screen, limit)
            return buildJsonObject {
                put("snapshotId", now.snapshotId)
                put("currentApp", screen.packageName)
                put("full", true)
                put("elements", elements)
                put("truncated", cut > 0)
            }
        }
        val before = base.elements.associateBy { it.ref }
        val after = screen.elements.associateBy { it.ref }
        val added = screen.elements.filter { before[it.ref] != it }
        val removed = base.elements.filter { it.ref !in after }.map { it.ref }
        return buildJsonObject {
            put("snapshotId", now.snapshotId)
            put("currentApp", screen.packageName)
            put("full", false)
            put("base", base.snapshotId)
            put("changed", JsonArray(added.take(limit).map(::elementJson)))
            put("removed", JsonArray(removed.map { JsonPrimitive(it) }))
            put("truncated", added.size > limit)
        }
    }
}
