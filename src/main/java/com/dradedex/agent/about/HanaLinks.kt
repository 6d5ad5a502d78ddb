package com.dradedex.agent.about

import java.net.URLEncoder

/** The project's outside links: the new-issue page for feedback and the user group. */
object HanaLinks {
    /** The new-issue page of the project's tracker. */
    const val ISSUES = "https://github.com/example-dev/hana/issues/new"

    /** The user group's page, shown and saved as a QR code on the About page. */
    const val GROUP = "https://code.example/hana-agent/discussions"

    /** What the feedback link tells about the phone and the build. */
    data class Device(
        val manufacturer: String,
        val model: String,
        val android: String,
        val sdk: Int,
        val version: String,
        val commit: String,
    )

    /** The feedback link: a new issue whose body is a report template already holding [device]. */
    fun issueUrl(device: Device): String {
        val body = buildString {
            append("**What happened**\n\n\n")
            append("**Steps to reproduce**\n\n1. \n\n")
            append("**What you expected**\n\n\n")
            append("---\n")
            append("- Device: ${device.manufacturer} ${device.model}\n")
            append("- Android: ${device.android} (SDK ${device.sdk})\n")
            append("- Hana: ${device.version} (${device.commit})\n")
        }
        return "$ISSUES?body=${encode(body)}"
    }

    private fun encode(s: String) = URLEncoder.encode(s, Charsets.UTF_8.name()).replace("+", "%20")
}
