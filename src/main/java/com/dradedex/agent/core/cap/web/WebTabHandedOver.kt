package com.dradedex.agent.core.cap.web

/** 标签页已交给用户。 */
class WebTabHandedOver(val tabId: String) : Exception("tab $tabId is with the user")
