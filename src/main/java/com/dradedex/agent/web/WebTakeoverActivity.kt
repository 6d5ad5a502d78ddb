package com.dradedex.agent.web

import com.dradedex.agent.cap.web.WebTakeoverPage

/**
 * The takeover page activity. Its body belongs to cap-web's WebTakeoverPage.
 */
class WebTakeoverActivity : WebTakeoverPage()
