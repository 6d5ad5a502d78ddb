package com.dradedex.agent.core.uistate

/**
 * A screen a capability shows to the run: its [id] (the capability's, e.g. "phone" or "web"), the
 * [screen] its tools act on and the [family] that names those tools.
 */
interface Surface {
    val id: String
    val screen: ScreenPort
    val family: ScreenFamily
}
