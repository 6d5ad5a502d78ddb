package com.dradedex.agent.core.cap.web

/** 标签页是用户自己的页面。 */
class WebTabIsUsers(val tabId: String) : Exception("tab $tabId is the user's own page")
