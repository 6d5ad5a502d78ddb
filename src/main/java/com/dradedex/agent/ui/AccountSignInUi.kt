package com.dradedex.agent.ui

/**
 * An account sign-in as the sheet shows it: which [provider], whether it is [running], the device
 * code to enter at [openUrl] until [expiresAtMs], and the [failure] of the last attempt.
 */
data class AccountSignInUi(
    val provider: AccountProvider? = null,
    val running: Boolean = false,
    val userCode: String? = null,
    val openUrl: String? = null,
    val expiresAtMs: Long? = null,
    val failure: String? = null,
)
