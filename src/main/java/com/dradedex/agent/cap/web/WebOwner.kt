package com.dradedex.agent.cap.web

import com.dradedex.agent.cap.web.cdp.WebDevtools

/** The application side that owns the page runtime: its devtools link, sites, kept page and tabs. */
interface WebOwner {
    val webDevtools: WebDevtools
    val webSites: SiteRegistry
    val pageKeeper: PageKeeper
    val tabBudget: TabBudget
}
