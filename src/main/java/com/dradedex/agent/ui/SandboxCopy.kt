package com.dradedex.agent.ui

import com.dradedex.agent.R
import com.dradedex.agent.cap.sandbox.SandboxUsage
import com.dradedex.agent.cap.sandbox.WorkspaceUsage
import com.dradedex.agent.core.cap.sandbox.SandboxStatus
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.settings.NetProxyStore
import java.util.Locale

/**
 * Copy for the sandbox page, kept out of the composables so it can be checked
 * without reading UI.
 */
object SandboxCopy {
    val NETWORK_TITLE: String get() = tr(R.string.sandbox_network)

    val NETWORK_SUBTITLE: String get() = tr(R.string.sandbox_network_sub)

    val NETWORK_EXPLAIN: String get() = tr(R.string.sandbox_network_explain)

    val PROXY_TITLE: String get() = tr(R.string.net_proxy)

    /**
     * The proxy row's subtitle: a generic line when no proxy is stored, otherwise
     * the stored proxy, worded by whether the network toggle is on.
     */
    fun proxySub(proxy: String?, networkAllowed: Boolean): String = when {
        proxy.isNullOrBlank() -> tr(R.string.sandbox_proxy_sub)
        !networkAllowed -> tr(R.string.sandbox_proxy_off, NetProxyStore.display(proxy))
        else -> tr(R.string.sandbox_proxy_on, NetProxyStore.display(proxy))
    }

    val USAGE_TITLE: String get() = tr(R.string.sandbox_usage)

    val USAGE_NOTE: String get() = tr(R.string.sandbox_usage_note)

    val CLEAR: String get() = tr(R.string.sandbox_usage_clear)
    val CLEAR_TITLE: String get() = tr(R.string.sandbox_usage_clear_title)
    val CLEAR_ALL: String get() = tr(R.string.sandbox_usage_clear_all)
    val CLEAR_ALL_TITLE: String get() = tr(R.string.sandbox_usage_clear_all_title)
    val CLEAR_ALL_BODY: String get() = tr(R.string.sandbox_usage_clear_all_body)

    fun clearBody(w: WorkspaceUsage): String =
        tr(R.string.sandbox_usage_clear_body, workspaceTitle(w))

    /**
     * Users recognise a workspace by its chat's title, not by the id the row is
     * keyed on. A workspace with no usable title is labelled as a deleted chat.
     */
    fun workspaceTitle(w: WorkspaceUsage): String =
        w.title?.let(ChatCopy::plainTitle)?.takeIf { it.isNotBlank() }
            ?: tr(R.string.sandbox_usage_deleted_chat)

    /** What the usage rows read, in order. */
    fun usageRows(u: SandboxUsage): List<Pair<String, Long>> = listOf(
        tr(R.string.sandbox_usage_total) to u.total,
        tr(R.string.sandbox_usage_runtime) to u.runtime,
        tr(R.string.sandbox_usage_skills) to u.skills,
        tr(R.string.sandbox_usage_workspaces) to u.workspacesTotal,
    )

    /** Human byte size. */
    fun size(bytes: Long): String = when {
        bytes >= 1L shl 30 -> "%.1f GB".format(Locale.ROOT, bytes.toDouble() / (1L shl 30))
        bytes >= 1L shl 20 -> "%.1f MB".format(Locale.ROOT, bytes.toDouble() / (1L shl 20))
        bytes >= 1L shl 10 -> "%.0f KB".format(Locale.ROOT, bytes.toDouble() / (1L shl 10))
        else -> "$bytes B"
    }

    val ISOLATION_UNAVAILABLE: String get() = tr(R.string.sandbox_isolation_unavailable)

    val RESET_TITLE: String get() = tr(R.string.sandbox_reset_title)

    val RESET_BODY: String get() = tr(R.string.sandbox_reset_body)

    fun resetSubtitle(s: SandboxStatus): String = when (s) {
        is SandboxStatus.Installing -> tr(R.string.runtime_preparing)
        is SandboxStatus.Broken -> tr(R.string.sandbox_broken, s.reason)
        else -> tr(R.string.sandbox_reset_sub)
    }
}
