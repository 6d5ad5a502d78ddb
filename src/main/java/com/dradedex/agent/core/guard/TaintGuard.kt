/*
 * Records, per agent session, which kinds of private data the agent has read, and then decides
 * whether a later outbound action may run. Reads come in through recordPrivacyRead, or through
 * observeRead, which guesses sources from the tool name, arguments, package and screen text.
 * checkOutbound sorts a request into an outbound kind, or into none, and blocks it in a tainted
 * session unless SessionTaint accepts an approval token or a one-time grant. Domain, scheme and
 * package whitelists decide whether opening a link counts as outbound. Sessions are created lazily
 * in a concurrent map, and checkOutbound only looks them up, so an id with no recorded read is
 * always allowed.
 */
package com.dradedex.agent.core.guard

import com.dradedex.agent.core.privacy.PocketPrivacyGuard
import com.dradedex.agent.core.risk.IrrevAction
import com.dradedex.agent.core.tool.LinkPolicy
import com.dradedex.agent.core.tool.Verb
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * Runtime information-flow guard.
 *
 * It records privacy reads per agent session and blocks subsequent outbound actions unless the user
 * has authorized that action once or through an approval token in the same session.
 */
class TaintGuard(
    whitelistedDomains: Set<String> = DEFAULT_WHITELIST_DOMAINS,
    whitelistedSchemes: Set<String> = DEFAULT_WHITELIST_SCHEMES,
    whitelistedAppPackages: Set<String> = emptySet(),
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Keyed by sessionId. Entries are added only through session() and removed by clearSession or
     * resetAll.
     */
    private val sessions = ConcurrentHashMap<String, SessionTaint>()
    /**
     * Entries are trimmed, lowercased and stripped of one leading dot, so ".Example.com" is stored
     * as "example.com". Blank entries are dropped.
     */
    private val domainWhitelist = ConcurrentHashMap.newKeySet<String>().apply {
        whitelistedDomains
            .map { it.trim().lowercase().removePrefix(".") }
            .filter { it.isNotEmpty() }
            .let(::addAll)
    }
    private val schemeWhitelist = ConcurrentHashMap.newKeySet<String>().apply {
        whitelistedSchemes
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .let(::addAll)
    }
    /**
     * Matched exactly, in lowercase, against the link request's "package" argument.
     */
    private val packageWhitelist = ConcurrentHashMap.newKeySet<String>().apply {
        whitelistedAppPackages
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .let(::addAll)
    }

    /**
     * computeIfAbsent makes creation atomic, so concurrent callers for one id share a single
     * SessionTaint.
     */
    fun session(sessionId: String): SessionTaint = sessions.computeIfAbsent(sessionId) { SessionTaint(it) }

    /**
     * After removal, checkOutbound allows every action for this id, and the session's grants and
     * records are gone too.
     */
    fun clearSession(sessionId: String) {
        sessions.remove(sessionId)
    }

    fun resetAll() {
        sessions.clear()
    }

    fun addWhitelistedDomain(domain: String) {
        // Uses the same normalization as the constructor, so entries added at runtime match in the
        // same way. Blank input is ignored.
        domain.trim().lowercase().removePrefix(".").takeIf { it.isNotEmpty() }?.let(domainWhitelist::add)
    }

    fun addWhitelistedScheme(scheme: String) {
        // A trailing colon is removed, so "mailto:" is stored as "mailto", the form URI.getScheme
        // returns.
        scheme.trim().lowercase().removeSuffix(":").takeIf { it.isNotEmpty() }?.let(schemeWhitelist::add)
    }

    fun addWhitelistedPackage(packageName: String) {
        packageName.trim().lowercase().takeIf { it.isNotEmpty() }?.let(packageWhitelist::add)
    }

    /**
     * Taints the session directly, with no detection heuristics, using the injected clock for the
     * timestamp.
     */
    fun recordPrivacyRead(sessionId: String, source: TaintSource, detail: String, packageName: String? = null) {
        session(sessionId).markTainted(
            source = source,
            detail = detail,
            packageName = packageName,
            nowMs = clock(),
        )
    }

    fun observeRead(
        sessionId: String,
        toolName: String,
        args: JsonObject = JsonObject(emptyMap()),
        packageName: String? = null,
        observedText: String? = null,
    ): Set<TaintSource> {
        val sources = detectTaintSources(
            toolName = toolName,
            args = args,
            packageName = packageName,
            observedText = observedText,
        )
        // A read with no detected source neither creates nor touches a session.
        if (sources.isEmpty()) return emptySet()
        val taint = session(sessionId)
        // For example, "read_inbox @ com.android.mms". A null or blank package leaves only the
        // tool name.
        val detail = buildString {
            append(toolName)
            packageName?.takeIf { it.isNotBlank() }?.let { append(" @ ").append(it) }
        }
        // One timestamp is taken, so every source found in this single read is marked with the
        // same time.
        val now = clock()
        sources.forEach { source ->
            taint.markTainted(
                source = source,
                detail = detail,
                packageName = packageName,
                nowMs = now,
            )
        }
        return sources
    }

    fun authorizeOnce(sessionId: String, actionKind: OutboundActionKind, target: String? = null) {
        session(sessionId).grantOnce(actionKind, target)
    }

    fun authorizeByToken(sessionId: String, approvalToken: String) {
        session(sessionId).grantToken(approvalToken)
    }

    /**
     * Cheap exits come first: an unknown session, an untainted session, or a request that is not
     * outbound is allowed before any authorization is consulted.
     */
    fun checkOutbound(request: OutboundActionRequest): TaintCheckOutcome {
        val taint = sessions[request.sessionId] ?: return TaintCheckOutcome.Allowed
        if (!taint.isTainted) return TaintCheckOutcome.Allowed

        val classified = classifyOutbound(request) ?: return TaintCheckOutcome.Allowed
        val (actionKind, target) = classified

        // The token is tried first. Because of the short-circuit, consumeAuthorization is not
        // called when the token already authorizes the action.
        val authorized = taint.consumeToken(request.approvalToken) || taint.consumeAuthorization(actionKind, target)
        if (authorized) return TaintCheckOutcome.Allowed

        val sources = taint.sources
        // Evidence holds at most the five most recent taint records.
        return TaintCheckOutcome.Blocked(
            TaintBlockResult(
                sessionId = request.sessionId,
                actionKind = actionKind,
                toolName = request.toolName,
                target = target,
                taintSources = sources,
                evidence = taint.records.takeLast(5),
                reason = buildString {
                    // The reason reads "taint_blocked: <kind> blocked because session <id> read
                    // private sources [<a>,<b>]", followed by " target=<t>" when a target is
                    // known.
                    append("taint_blocked: ")
                    append(actionKind.wire)
                    append(" blocked because session ")
                    append(request.sessionId)
                    append(" read private sources [")
                    append(sources.joinToString(",") { it.wire })
                    append("]")
                    target?.takeIf { it.isNotBlank() }?.let { append(" target=").append(it) }
                },
            )
        )
    }

    /**
     * Callers that prefer exceptions get the same TaintBlockResult that checkOutbound would
     * return.
     */
    @Throws(TaintBlockedException::class)
    fun enforceOrThrow(request: OutboundActionRequest) {
        when (val outcome = checkOutbound(request)) {
            TaintCheckOutcome.Allowed -> Unit
            is TaintCheckOutcome.Blocked -> throw TaintBlockedException(outcome.block)
        }
    }

    /**
     * All matching is by substring on lowercased text. For example, args
     * {"kind":"notification","q":"Inbox"} become the blob "kind=notification q=inbox", which
     * yields both NOTIFICATION and SMS. Non-primitive values are rendered as their JSON text.
     */
    internal fun detectTaintSources(
        toolName: String,
        args: JsonObject,
        packageName: String?,
        observedText: String?,
    ): Set<TaintSource> {
        // The linked set keeps detection order, and that order is used both for the returned set
        // and for the order of marking.
        val sources = linkedSetOf<TaintSource>()
        val normalizedTool = toolName.lowercase()
        // A null package becomes "", which matches no package set and contains no token.
        val normalizedPackage = packageName?.trim()?.lowercase().orEmpty()
        val argBlob = args.entries.joinToString(" ") { (key, value) ->
            "${key}=${(value as? JsonPrimitive)?.contentOrNull ?: value}"
        }.lowercase()

        // Clipboard detection looks only at the tool name and arguments, never at the package.
        if (CLIPBOARD_TOKENS.any { it in normalizedTool || it in argBlob }) sources += TaintSource.CLIPBOARD
        if (normalizedPackage in CONTACT_PACKAGES || CONTACT_TOKENS.any { it in normalizedPackage || it in normalizedTool || it in argBlob }) {
            sources += TaintSource.CONTACTS
        }
        if (normalizedPackage in SMS_PACKAGES || SMS_TOKENS.any { it in normalizedPackage || it in normalizedTool || it in argBlob }) {
            sources += TaintSource.SMS
        }
        val notificationKind = (args["kind"] as? JsonPrimitive)?.contentOrNull?.lowercase()
        // && binds tighter than ||, so the third clause requires both the systemui package and the
        // marker in observedText.
        if (
            notificationKind == "notification" ||
            NOTIFICATION_TOKENS.any { it in normalizedTool || it in argBlob } ||
            normalizedPackage == "com.android.systemui" && observedText?.contains("通知") == true
        ) {
            sources += TaintSource.NOTIFICATION
        }
        // Uses the raw packageName rather than the normalized one.
        if (!packageName.isNullOrBlank() && PocketPrivacyGuard.isSensitivePackage(packageName)) {
            sources += TaintSource.SENSITIVE_APP
        }
        return sources
    }

    /**
     * The checks run in a fixed order (share, open-world MCP, link, send), and the first match
     * wins. A tool named "share_link" with a url is therefore SHARE, not a link check.
     */
    internal fun classifyOutbound(request: OutboundActionRequest): Pair<OutboundActionKind, String?>? {
        val toolName = request.toolName.lowercase()
        val args = request.args

        if (
            request.verb == Verb.ShareText ||
            request.verb == Verb.ShareFile ||
            toolName == "phone_share_text" ||
            toolName == "share_file" ||
            "share" in toolName
        ) {
            // The target falls back from the explicit override, through the package, target and
            // path arguments, to the foreground package. It may still be null.
            return OutboundActionKind.SHARE to (
                request.targetOverride
                    ?: args.argStr("package")
                    ?: args.argStr("target")
                    ?: args.argStr("path")
                    ?: request.currentPackage
                )
        }

        // An "mcp_" tool counts only when it has an irrevAction or openWorld=true. The
        // isOpenWorldMcp flag alone is enough.
        if (request.isOpenWorldMcp || (toolName.startsWith("mcp_") && request.isOpenWorldMcpArgsOrDefault())) {
            return OutboundActionKind.OPEN_WORLD_MCP to (request.targetOverride ?: request.toolName)
        }

        // "uri" takes precedence over "url".
        val url = args.argStr("uri") ?: args.argStr("url")
        val action = args.argStr("action")
        val packageName = args.argStr("package")
        if (
            request.verb == Verb.OpenLink ||
            request.verb == Verb.Navigate ||
            toolName == "phone_open_link" ||
            toolName == "web_navigate" ||
            url != null
        ) {
            // An intent with a settings action and no URL is not treated as outbound.
            if (url == null && action != null && action in LinkPolicy.SETTINGS_ACTIONS) return null
            if (url != null && !isUrlWhitelisted(url, packageName)) {
                return OutboundActionKind.OPEN_NON_WHITELIST_URL to url
            }
            // Any link-shaped request that reaches here returns null, so it is never reclassified
            // as SEND_MESSAGE below.
            return null
        }

        val isCommentVerb = request.verb == Verb.PhoneComment || request.verb == Verb.PhoneSocialInteract
        val isSendToolName = SEND_TOOL_NAMES.any { it in toolName }
        val send = request.irrevAction == IrrevAction.send || request.irrevAction == IrrevAction.submit
        val entersSend = request.verb == Verb.TypeText &&
            (args["pressEnter"] as? JsonPrimitive)?.booleanOrNull == true &&
            request.irrevAction == IrrevAction.send

        if (isCommentVerb || isSendToolName || send || entersSend) {
            // Unlike SHARE, the foreground package is preferred over the to, recipient and ref
            // arguments.
            return OutboundActionKind.SEND_MESSAGE to (
                request.targetOverride
                    ?: request.currentPackage
                    ?: args.argStr("to")
                    ?: args.argStr("recipient")
                    ?: args.argStr("ref")
                )
        }

        return null
    }

    fun isUrlWhitelisted(rawUrl: String, targetPackage: String? = null): Boolean {
        val value = rawUrl.trim()
        // An empty URL is treated as whitelisted.
        if (value.isEmpty()) return true
        // A parse failure becomes null, and the scheme is then taken from a regex over the raw
        // text.
        val uri = runCatching { URI(value) }.getOrNull()
        // Fall back to a plain scheme prefix match when the URI cannot be parsed.
        val scheme = (uri?.scheme ?: Regex("^([A-Za-z][A-Za-z0-9+.-]*):").find(value)?.groupValues?.get(1))
            ?.lowercase()
            ?: return false
        if (scheme == "http" || scheme == "https") {
            // An http(s) URL without a parsable host is not whitelisted. A trailing root dot is
            // stripped before matching.
            val host = uri?.host?.lowercase()?.trimEnd('.') ?: return false
            if (host in LOCAL_HOSTS) return true
            return domainWhitelist.any { host == it || host.endsWith(".$it") }
        }
        // Schemes other than http(s) pass through the scheme whitelist, for example "about:blank"
        // by default, or else through the package whitelist.
        if (scheme in schemeWhitelist) return true
        return targetPackage?.trim()?.lowercase()?.let { it in packageWhitelist } == true
    }

    private fun OutboundActionRequest.isOpenWorldMcpArgsOrDefault(): Boolean =
        irrevAction != null || (args["openWorld"] as? JsonPrimitive)?.booleanOrNull == true

    /**
     * Yields null for a missing key, a non-primitive value, JSON null, or a value that is blank
     * after trimming.
     */
    private fun JsonObject.argStr(key: String): String? =
        (get(key) as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

    companion object {
        /**
         * These hosts are always allowed for http(s), even when the domain whitelist does not
         * contain them.
         */
        private val LOCAL_HOSTS = setOf("localhost", "127.0.0.1", "::1", "[::1]")
        val DEFAULT_WHITELIST_DOMAINS: Set<String> = setOf("localhost", "127.0.0.1")
        val DEFAULT_WHITELIST_SCHEMES: Set<String> = setOf("about")

        /**
         * The tokens are lowercase, and each is tested as a substring of the lowercased tool name,
         * argument blob and, where used, package.
         */
        private val CLIPBOARD_TOKENS = listOf("clipboard", "read_clip", "get_clip", "paste_read", "剪贴板")
        private val CONTACT_TOKENS = listOf("contacts", "contact_list", "addressbook", "通讯录", "联系人")
        private val SMS_TOKENS = listOf("sms", "mms", "inbox", "短信", "收件箱")
        private val NOTIFICATION_TOKENS = listOf("notification", "notifications", "通知栏", "系统通知")
        /**
         * Substring match, so any tool name that contains one of these entries counts as sending.
         */
        private val SEND_TOOL_NAMES = listOf(
            "send_message",
            "send_sms",
            "send_email",
            "phone_comment",
            "phone_social_interact",
            "reply_message",
        )
        /**
         * Exact match against the trimmed, lowercased package name.
         */
        private val CONTACT_PACKAGES = setOf(
            "com.android.contacts",
            "com.google.android.contacts",
            "com.samsung.android.app.contacts",
            "com.miui.contacts",
            "com.huawei.contacts",
            "com.coloros.contacts",
            "com.vivo.contacts",
        )
        private val SMS_PACKAGES = setOf(
            "com.android.mms",
            "com.google.android.apps.messaging",
            "com.samsung.android.messaging",
            "com.coloros.mms",
            "com.hihonor.mms",
            "com.miui.mms",
            "com.vivo.mms",
        )
    }
}
