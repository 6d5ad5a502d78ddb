package com.dradedex.agent.ui

import com.dradedex.agent.cap.web.SiteEntry

/**
 * What the signed-in websites page shows and does: the [sites] the pages hold a sign-in for,
 * re-login on the takeover page ([onOpenLogin], null when not offered), signing out of one host
 * ([onLogout]) and logging out of all ([onLogoutAll]).
 */
class WebSitesState(
    val sites: List<SiteEntry>,
    val onOpenLogin: ((String) -> Unit)?,
    val onLogout: (String) -> Unit,
    val onLogoutAll: () -> Unit,
)
