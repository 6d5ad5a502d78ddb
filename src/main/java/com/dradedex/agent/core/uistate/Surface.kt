package com.dradedex.agent.core.uistate

/**
 * A screen a capability shows to the run: its [id] (the capability's, e.g. "phone" or "web"), the
 * [screen] its tools act on and the [family] that names those tools.
 */
interface Surface {
    val id: String
    val screen: ScreenPort
    val family: ScreenFamily

    /** How the place this screen shows is named when a step must say where it acts. */
    val targetNote: String
        get() = if (family.placeKey == "currentSite") "the site's host, as in the address bar"
        else "the app's name as shown on screen, or its package"
}
