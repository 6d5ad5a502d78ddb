package com.dradedex.agent.ui

/** Told when a site can't be added to the start page from here. */
const val BROWSER_ADD_HINT = "Open a site, then add it from the page's menu"
