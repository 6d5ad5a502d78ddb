package com.dradedex.agent.about

import com.dradedex.agent.core.shell.HelperRestoreReport
import com.dradedex.agent.settings.ChatGptSignInFailureRecord
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Turns a [DiagnosticsSnapshot] into the plain text the user copies into a report, with secrets
 * and personal data masked ([sanitize]), so it can be pasted into a public issue.
 */
object Diagnostics {

    /** The host (and port, when one is given) of [url]; "?" when it has none. Paths and queries, which can hold keys, are left out. */
    fun host(url: String): String {
        val uri = runCatching { URI(if (url.contains("://")) url.trim() else "https://${url.trim()}") }.getOrNull()
        val host = uri?.host ?: return "?"
        return if (uri.port >= 0) "$host:${uri.port}" else host
    }

    private const val MASK = "***"

    private val rules: List<Pair<Regex, (MatchResult) -> String>> = listOf(
        // user:password@ in an address
        Regex("""(?i)\b([a-z][a-z0-9+.-]*://)[^\s/@:]+(?::[^\s/@]*)?@""") to { m -> "${m.groupValues[1]}$MASK@" },
        // name=value / "name": "value" for secret-like names
        Regex("""(?i)(["']?[\w-]*(?:api[_-]?key|token|secret|password|passwd|authorization|cookie|session)[\w-]*["']?\s*[=:]\s*["']?)((?:(?:bearer|basic)\s+)?[^\s"'&,;}]+)""") to
            { m -> m.groupValues[1] + MASK },
        Regex("""(?i)\b(bearer|basic)\s+[A-Za-z0-9._~+/=-]{8,}""") to { m -> "${m.groupValues[1]} $MASK" },
        // provider key shapes and JSON web tokens
        Regex("""\b(?:sk|pk|rk|ak)-[A-Za-z0-9_-]{16,}""") to { _ -> MASK },
        Regex("""\bAIza[0-9A-Za-z_-]{30,}""") to { _ -> MASK },
        Regex("""\bgh[pousr]_[A-Za-z0-9]{20,}""") to { _ -> MASK },
        Regex("""\beyJ[A-Za-z0-9_-]+\.[A-Za-z0-9_-]+\.[A-Za-z0-9_-]+""") to { _ -> MASK },
        // long random-looking strings (letters and digits mixed)
        Regex("""\b(?=[A-Za-z0-9_-]*[0-9])(?=[A-Za-z0-9_-]*[A-Za-z])[A-Za-z0-9_-]{32,}\b""") to { _ -> MASK },
        Regex("""\b[\w.+-]+@[\w-]+(?:\.[\w-]+)+\b""") to { _ -> "[email]" },
        // mainland mobile numbers, alone or after +86
        Regex("""(?<!\d)(?:\+?86[ -]?)?1[3-9]\d{9}(?!\d)""") to { _ -> "[phone]" },
    )

    /** Masks keys, tokens, passwords, address credentials, e-mail addresses and phone numbers in [text]. */
    fun sanitize(text: String): String = rules.fold(text) { acc, (regex, replace) -> regex.replace(acc, replace) }

    /** The snapshot as a sectioned plain-text report, sanitized. */
    fun render(s: DiagnosticsSnapshot): String {
        val out = StringBuilder()
        fun section(title: String) = out.append("\n## ").append(title).append('\n')
        fun line(key: String, value: Any?) = out.append("- ").append(key).append(": ").append(show(value)).append('\n')

        out.append("# Hana diagnostics\n")
        line("generated", time(s.generatedAtMs))

        section("App")
        line("version", "${s.app.version} (${s.app.commit})")
        line("installer", s.app.installer)
        line("language", s.app.language)

        section("Device")
        line("device", "${s.device.manufacturer} ${s.device.model}")
        line("android", "${s.device.android} (SDK ${s.device.sdk})")
        line("abis", s.device.abis.joinToString(", "))
        line("sandbox", s.device.sandbox)

        section("Setup")
        line("inputs", s.setup)

        section("Phone")
        with(s.phone) {
            line("accessibility", accessibility)
            line("wireless debugging setting", developerSettings)
            line("paired history", pairedHistory)
            line("pairing channels", notificationChannels.entries.joinToString(", ") { "${it.key}=${it.value}" }.ifEmpty { null })
            line("task channel importance", taskChannelImportance)
            line("wifi", connectedToWifi)
            line("shell error", artifact)
            line("app copies", appCopies)
            line("adb key", adbKey)
            line("last task end", lastTaskEndApp)
        }

        section("Recovery")
        with(s.recovery) {
            line("consent", consent)
            line("WRITE_SECURE_SETTINGS", writeSecureGranted)
            line("battery whitelisted", batteryWhitelisted)
            line("last restore", lastRestore)
            line("helper restores", lastHelperReport)
            line("accessibility loss", a11yLoss)
        }

        section("Models")
        with(s.models) {
            if (providers.isEmpty()) line("providers", "none")
            providers.forEach { p -> line("provider ${p.kind}", "${host(p.baseUrl)}, ${p.modelCount ?: "?"} models") }
            line("main", main?.let { "${it.model} @ ${host(it.baseUrl)}" })
            line("vision", vision?.let { "${it.model} @ ${host(it.baseUrl)}" })
            line("light", light?.let { "${it.model} @ ${host(it.baseUrl)}" })
            line("ChatGPT signed in", chatGptSignedIn)
            line("ChatGPT token failure", chatGptTokenFailure)
            line("ChatGPT account failure", chatGptAccountFailure)
        }

        section("Recent runs")
        if (s.recentRuns.isEmpty()) out.append("- none\n")
        s.recentRuns.forEach { r ->
            val fail = r.failKind?.let { " ($it)" }.orEmpty()
            line(time(r.startedAtMs), "${show(r.outcome)}$fail, ${show(r.steps)} steps, judged ${show(r.judged)}, model ${show(r.model)}")
        }

        section("Updates")
        line("status", s.updates.state)
        line("latest", s.updates.latest)
        line("pending", s.updates.pending)

        section("Speech")
        s.speech?.let { sp ->
            line("choice", sp.choice)
            line("system recognizer", "available ${show(sp.available)}, on device ${show(sp.onDevice)}, silent ${show(sp.systemSilent)}")
            line("system service", sp.systemService)
            line("installed services", sp.installedServices.joinToString("; ").ifEmpty { null })
        } ?: out.append("- unreadable\n")

        return sanitize(out.toString())
    }

    /** A value's text: "-" for none, failure records and restore reports in short form. */
    private fun show(value: Any?): String = when (value) {
        null -> "-"
        is Boolean -> if (value) "yes" else "no"
        is ChatGptSignInFailureRecord ->
            "${value.kind}${value.code?.let { " $it" }.orEmpty()} at ${time(value.atMs)}: ${value.detail}"
        is HelperRestoreReport ->
            if (value.empty) "none"
            else "last ${if (value.lastRestoredAtMs > 0) time(value.lastRestoredAtMs) else "-"}, recent ${value.recent}" +
                if (value.gaveUpAtMs > 0) ", gave up ${time(value.gaveUpAtMs)}" else ""
        is Collection<*> -> value.joinToString(", ") { show(it) }.ifEmpty { "-" }
        is Enum<*> -> value.name
        else -> value.toString()
    }

    private fun time(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))
}
