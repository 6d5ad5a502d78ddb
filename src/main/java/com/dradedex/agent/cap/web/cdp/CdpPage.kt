package com.dradedex.agent.cap.web.cdp

import com.dradedex.agent.cap.web.WebProxy
import com.dradedex.agent.cap.web.WebTab
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** A visible element of a page: its [ref] (`@e<n>`, its place from 1 in the last listing), role, name and centre. */
data class PageElement(val ref: String, val role: String, val name: String, val x: Double, val y: Double)

/**
 * One page tab driven over the devtools protocol: navigate, read, evaluate, wait, list elements and
 * tap them. Opened by [open] in its own browser context, which carries the pages' proxy.
 */
class CdpPage private constructor(
    private val cdp: CdpConnection,
    val targetId: String,
    private val sessionId: String,
    private val contextId: String?,
) : AutoCloseable {
    /** Sends [method] to this tab's session. */
    suspend fun call(method: String, params: JsonObject = JsonObject(emptyMap()), timeoutMs: Long = 30_000) =
        cdp.send(method, params, sessionId, timeoutMs)

    /** This tab's protocol events. */
    val events get() = cdp.events.filter { it["sessionId"]?.jsonPrimitive?.content == sessionId }

    /** A PNG capture of the tab's viewport. */
    suspend fun screenshotPng(): ByteArray =
        java.util.Base64.getDecoder().decode(call("Page.captureScreenshot", buildJsonObject { put("format", "png") }).getValue("data").jsonPrimitive.content)

    /** Goes one entry forward in the tab's history; false when there is none. */
    suspend fun forward(): Boolean = historyStep(+1)

    /** Reloads the tab. */
    suspend fun reload() { call("Page.reload") }

    /** Stops loading the tab. */
    suspend fun stop() { call("Page.stopLoading") }

    /** Presents the tab as a phone ([mobile]) or a desktop browser. */
    suspend fun emulate(mobile: Boolean, width: Int, height: Int, density: Double) {
        call("Emulation.setDeviceMetricsOverride", buildJsonObject {
            put("width", if (mobile) (width / density).toInt() else 1280)
            put("height", if (mobile) (height / density).toInt() else 800)
            put("deviceScaleFactor", if (mobile) density else 1.0)
            put("mobile", mobile)
        })
        call("Emulation.setTouchEmulationEnabled", buildJsonObject { put("enabled", mobile) })
    }

    private suspend fun historyStep(step: Int): Boolean {
        val history = call("Page.getNavigationHistory")
        val index = history.getValue("currentIndex").jsonPrimitive.content.toInt() + step
        val entries = history.getValue("entries").jsonArray
        if (index !in entries.indices) return false
        call("Page.navigateToHistoryEntry", buildJsonObject { put("entryId", entries[index].jsonObject.getValue("id")) })
        return true
    }

    /** The tab as the runtime names it. */
    suspend fun tab(): WebTab = WebTab(targetId, evaluate("location.href").content, evaluate("document.title").content)

    /** Loads [url] and waits for the load to finish (at most [timeoutMs]). */
    suspend fun navigate(url: String, timeoutMs: Long = 15_000): WebTab {
        val nav = call("Page.navigate", buildJsonObject { put("url", url) })
        nav["errorText"]?.jsonPrimitive?.content?.takeIf { it.isNotEmpty() }?.let { throw CdpError("Page.navigate", it) }
        waitUntil(timeoutMs) { evaluate("document.readyState").content == "complete" }
        return tab()
    }

    /** Evaluates [expression] in the page, awaiting a promise; the value as JSON. */
    suspend fun evaluate(expression: String): JsonPrimitiveOrJson {
        val res = call(
            "Runtime.evaluate",
            buildJsonObject { put("expression", expression); put("returnByValue", true); put("awaitPromise", true) },
        )
        res["exceptionDetails"]?.let {
            val text = it.jsonObject["exception"]?.jsonObject?.get("description")?.jsonPrimitive?.content
                ?: it.jsonObject["text"]?.jsonPrimitive?.content ?: "script error"
            throw CdpError("Runtime.evaluate", text)
        }
        return JsonPrimitiveOrJson(res["result"]?.jsonObject?.get("value"))
    }

    /** The page's visible text, [maxChars] from [offset]. */
    suspend fun readText(maxChars: Int = 20_000, offset: Int = 0): String {
        val all = evaluate("document.body ? document.body.innerText : ''").content
        return all.drop(offset).take(maxChars)
    }

    /** Waits until [text] shows on the page; false when [timeoutMs] passed first. */
    suspend fun waitForText(text: String, timeoutMs: Long): Boolean =
        waitUntil(timeoutMs) { evaluate("document.body ? document.body.innerText : ''").content.contains(text) }

    private suspend fun waitUntil(timeoutMs: Long, met: suspend () -> Boolean): Boolean {
        val until = System.currentTimeMillis() + timeoutMs
        while (true) {
            if (met()) return true
            if (System.currentTimeMillis() >= until) return false
            delay(100)
        }
    }

    /** The links, buttons and fields a user could tap, in page order. */
    suspend fun elements(): List<PageElement> {
        val list = evaluate(
            """
            Array.from(document.querySelectorAll('a,button,input,select,textarea,[role=button],[onclick]'))
              .map(e => { const r = e.getBoundingClientRect();
                return { role: e.getAttribute('role') || e.tagName.toLowerCase(),
                  name: (e.innerText || e.value || e.getAttribute('aria-label') || e.placeholder || '').trim(),
                  x: r.left + r.width / 2, y: r.top + r.height / 2, w: r.width, h: r.height }; })
              .filter(e => e.w > 0 && e.h > 0)
            """.trimIndent(),
        ).json?.jsonArray.orEmpty()
        return list.mapIndexed { i, e ->
            val o = e.jsonObject
            PageElement(
                "@e${i + 1}", o.getValue("role").jsonPrimitive.content, o.getValue("name").jsonPrimitive.content,
                o.getValue("x").jsonPrimitive.double, o.getValue("y").jsonPrimitive.double,
            )
        }
    }

    /** Taps at ([x], [y]) in the viewport as a mouse press and release. */
    suspend fun tap(x: Double, y: Double) {
        for (type in listOf("mousePressed", "mouseReleased")) {
            call(
                "Input.dispatchMouseEvent",
                buildJsonObject { put("type", type); put("x", x); put("y", y); put("button", "left"); put("clickCount", 1) },
            )
        }
    }

    /** Goes one entry back in the tab's history; false when there is none. */
    suspend fun back(): Boolean = historyStep(-1)

    /** Lets go of the tab without closing it (a tab lent by the user's browser). */
    suspend fun detach() {
        runCatching { cdp.send("Target.detachFromTarget", buildJsonObject { put("sessionId", sessionId) }) }
    }

    override fun close() {
        kotlinx.coroutines.runBlocking {
            runCatching { cdp.send("Target.closeTarget", buildJsonObject { put("targetId", targetId) }) }
            if (contextId != null) {
                runCatching { cdp.send("Target.disposeBrowserContext", buildJsonObject { put("browserContextId", contextId) }) }
            }
        }
    }

    companion object {
        /**
         * Opens [url] in a new tab over [cdp] (a browser connection). With the pages' proxy set
         * ([WebProxy.mode]), the tab gets its own browser context that goes through it.
         */
        suspend fun open(cdp: CdpConnection, url: String, proxy: WebProxy.Mode? = null): CdpPage {
            val contextId = ((proxy ?: WebProxy.mode()) as? WebProxy.Mode.Proxy)?.let {
                cdp.send("Target.createBrowserContext", buildJsonObject {
                    put("proxyServer", it.server)
                    put("proxyBypassList", "<-loopback>")
                })
                    .getValue("browserContextId").jsonPrimitive.content
            }
            val targetId = cdp.send("Target.createTarget", buildJsonObject {
                put("url", "about:blank")
                if (contextId != null) put("browserContextId", contextId)
            }).getValue("targetId").jsonPrimitive.content
            try {
                val page = attach(cdp, targetId, contextId)
                if (url != "about:blank") page.navigate(url)
                return page
            } catch (e: Throwable) {
                runCatching { cdp.send("Target.closeTarget", buildJsonObject { put("targetId", targetId) }) }
                if (contextId != null) {
                    runCatching { cdp.send("Target.disposeBrowserContext", buildJsonObject { put("browserContextId", contextId) }) }
                }
                throw e
            }
        }

        /** Attaches to the open tab [targetId] over [cdp]. */
        suspend fun attach(cdp: CdpConnection, targetId: String, contextId: String? = null): CdpPage {
            val sessionId = cdp.send("Target.attachToTarget", buildJsonObject {
                put("targetId", targetId); put("flatten", true)
            }).getValue("sessionId").jsonPrimitive.content
            val page = CdpPage(cdp, targetId, sessionId, contextId)
            page.call("Page.enable")
            page.call("Runtime.enable")
            return page
        }
    }
}

/** A value returned by the page: [content] as text, [json] as given. */
class JsonPrimitiveOrJson(val json: JsonElement?) {
    val content: String get() = (json as? JsonPrimitive)?.content ?: json?.toString() ?: "null"
    val isTrue: Boolean get() = (json as? JsonPrimitive)?.booleanOrNull == true
}
