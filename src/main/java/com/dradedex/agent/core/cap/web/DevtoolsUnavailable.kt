package com.dradedex.agent.core.cap.web

/** The page's DevTools connection could not be reached. */
class DevtoolsUnavailable : Exception("devtools unavailable")
