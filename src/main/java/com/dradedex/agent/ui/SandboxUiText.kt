package com.dradedex.agent.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.dradedex.agent.R
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.ui.components.RowValue

/** The words of the sandbox settings section, read in the current UI language. */
object UiText {
    val SANDBOX_ALLOW_NET: String get() = tr(R.string.sandbox_network)
    val SANDBOX_PROXY: String get() = tr(R.string.net_proxy)
    val SANDBOX_PROXY_NOTE: String get() = tr(R.string.sandbox_proxy_sub)
    val TIP_SANDBOX_NS: String get() = tr(R.string.sandbox_isolation_unavailable)
    val SANDBOX_RESET: String get() = tr(R.string.sandbox_reset)
    val SANDBOX_RESET_CONFIRM: String get() = tr(R.string.sandbox_reset)
    val SANDBOX_RESET_CANCEL: String get() = tr(R.string.cancel)
    val TIP_SANDBOX_RESET_CONFIRM_TITLE: String get() = tr(R.string.sandbox_reset_title)
    val TIP_SANDBOX_RESET_CONFIRM_BODY: String get() = tr(R.string.sandbox_reset_body)
    val SANDBOX_USAGE_CLEAR_TITLE: String get() = tr(R.string.sandbox_usage_clear_title)
    val SANDBOX_USAGE_CLEAR_CONFIRM: String get() = tr(R.string.sandbox_usage_clear)
    val SANDBOX_USAGE_CLEAR_CANCEL: String get() = tr(R.string.cancel)
    val SANDBOX_USAGE_CLEAR_ALL_TITLE: String get() = tr(R.string.sandbox_usage_clear_all_title)
    val SANDBOX_USAGE_CLEAR_ALL_BODY: String get() = tr(R.string.sandbox_usage_clear_all_body)
}

/** A row's read-only field value; a blank one reads as off. */
@Composable
internal fun RowScope.UiField(value: String) {
    RowValue(value.ifBlank { tr(R.string.sandbox_proxy_off) })
}
