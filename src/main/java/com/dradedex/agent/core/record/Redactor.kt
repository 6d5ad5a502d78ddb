package com.dradedex.agent.core.record

import com.dradedex.agent.core.tool.Verb
import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Masks secrets before text reaches a run record: API keys and bearer tokens, e-mail
 * addresses, and long digit runs (card, phone and account numbers).
 */
object Redactor {
    const val MASK = "[redacted]"

    private val RULES = listOf(
        Regex("""(?i)\b(bearer|basic)\s+[A-Za-z0-9._~+/=-]{8,}"""),
        Regex("""\b(sk|pk|rk|ghp|gho|xox[abp])[-_][A-Za-z0-9_-]{12,}"""),
        Regex("""\beyJ[A-Za-z0-9_-]{8,}\.[A-Za-z0-9_-]{8,}\.[A-Za-z0-9_-]{8,}"""),
        Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}"""),
        // Seven or more digits, optionally split by spaces or dashes.
        Regex("""(?<!\d)\d(?:[ -]?\d){6,}(?!\d)"""),
    )

    /** Query keys whose values are masked in a URL. */
    private val SECRET_KEYS = Regex("""(?i)(token|key|secret|password|passwd|pwd|auth|session|sig|code|ticket)""")

    fun text(s: String): String = RULES.fold(s) { acc, rule -> rule.replace(acc, MASK) }

    /**
     * A tool call's arguments as they may be recorded: secrets masked as in [text], and with
     * [secret] the text typed by a [Verb.TypeText] call masked whole.
     */
    fun args(verb: Verb?, argsJson: String, secret: Boolean): String {
        if (!secret || verb != Verb.TypeText) return text(argsJson)
        val obj = runCatching { Json.parseToJsonElement(argsJson) as? JsonObject }.getOrNull()
            ?: return text(argsJson)
        if ("text" !in obj) return text(argsJson)
        return text(JsonObject(obj + ("text" to JsonPrimitive(MASK))).toString())
    }

    /** A URL as it may be recorded; [redacted] tells whether anything was masked. */
    data class Network(val url: String, val redacted: Boolean)

    /**
     * Drops the user info and masks the values of secret-looking query keys; an unparseable URL
     * is masked as text.
     */
    fun network(url: String): Network {
        val uri = runCatching { URI(url) }.getOrNull()
        if (uri == null || uri.scheme == null || uri.rawAuthority == null) {
            val masked = text(url)
            return Network(masked, masked != url)
        }
        var changed = uri.rawUserInfo != null
        fun masked(pairs: String?) = pairs?.split('&')?.joinToString("&") { pair ->
            val name = pair.substringBefore('=')
            if ('=' in pair && SECRET_KEYS.containsMatchIn(name)) {
                changed = true
                "$name=$MASK"
            } else pair
        }
        val query = masked(uri.rawQuery)
        val fragment = masked(uri.rawFragment)
        val host = uri.rawAuthority.substringAfter('@')
        val out = buildString {
            append(uri.scheme).append("://").append(host).append(uri.rawPath.orEmpty())
            query?.let { append('?').append(it) }
            fragment?.let { append('#').append(it) }
        }
        return Network(out, changed)
    }
}
