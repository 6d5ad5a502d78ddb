/*
 * Turns raw tool-call JSON into an argument object and works out where a tool result leaves the
 * user. placeAfter first uses placeOf's explicit app or site marks. Failing that, it infers the
 * place from a successful result according to the verb: an app from a LaunchApp result, or a URL
 * host from a page-reading verb.
 */
package com.dradedex.agent.core.tool

import com.dradedex.agent.core.net.UrlHost
import com.dradedex.agent.core.observation.Place
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** 成功后可能以 url 标出所在网页的工具动词。 */
private val SITE_RESULT_VERBS =
    setOf(Verb.Observe, Verb.ListElements, Verb.Navigate, Verb.ReadPage)

/**
 * Blank input is read as an empty object. Malformed JSON and non-object JSON, such as an array,
 * also yield an empty object instead of throwing.
 */
fun parseArgs(json: String): JsonObject = try {
    (Json.parseToJsonElement(json.ifBlank { "{}" }) as? JsonObject) ?: JsonObject(emptyMap())
} catch (e: SerializationException) {
    JsonObject(emptyMap())
}

/** 从一个工具结果里读出现场。 */
fun placeOf(content: JsonObject): Place? {
    fun f(o: JsonObject?, key: String): String? = (o?.get(key) as? JsonPrimitive)?.contentOrNull
    val screen = content["screen"] as? JsonObject
    // A top-level currentApp wins over the one nested in screen, and any app mark wins over a site
    // mark.
    val app = f(content, "currentApp") ?: f(screen, "currentApp")
    if (app != null) return Place.app(app)
    val site = f(content, "currentSite") ?: f(screen, "currentSite")
    return site?.let { Place.site(it) }
}

/**
 * 一次工具调用之后所在的现场：结果里有现场标注就照标注，
 * 否则按动词从成功结果里推断（打开的 App 或读到的网页 host）。
 */
fun placeAfter(verb: Verb?, content: JsonObject): Place? {
    fun f(o: JsonObject?, key: String): String? = (o?.get(key) as? JsonPrimitive)?.contentOrNull
    placeOf(content)?.let { return it }
    var site: Place? = null
    // Inference needs ok to be the JSON boolean true; a string "true" or a missing ok skips it.
    if (verb == Verb.LaunchApp && content["ok"] == JsonPrimitive(true)) {
        // An explicit package field wins. Otherwise the app field is used, or a dotted name taken
        // from a hint, so "org.demo.notes is open" gives org.demo.notes.
        f(content, "package")?.let { return Place.app(it) }
        (f(content, "app") ?: f(content, "hint")?.let { h ->
            Regex("""([a-zA-Z0-9_]+(?:\.[a-zA-Z0-9_]+)+)\s+is\s+open""").find(h)?.groupValues?.get(1)
        })?.let { return Place.app(it) }
    }
    // 读到了网页——现场记它的 host。
    if (verb in SITE_RESULT_VERBS && content["ok"] == JsonPrimitive(true)) {
        // The site is set only when UrlHost.of finds a host in the url; otherwise null is
        // returned.
        f(content, "url")?.let { url -> UrlHost.of(url)?.let { site = Place.site(it) } }
    }
    return site
}
