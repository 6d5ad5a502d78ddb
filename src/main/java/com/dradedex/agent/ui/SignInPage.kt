package com.dradedex.agent.ui

/** The small page the sign-in callback shows in the browser: a message and a link back to the app. */
object SignInPage {
    fun html(title: String, message: String, backLabel: String, backUrl: String): String =
        "<!doctype html><html><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
            "<title>${escape(title)}</title></head><body style=\"font-family:sans-serif;text-align:center;padding:48px 24px\">" +
            "<h2>${escape(title)}</h2><p>${escape(message)}</p>" +
            "<p><a href=\"${escape(backUrl)}\">${escape(backLabel)}</a></p></body></html>"

    private fun escape(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
