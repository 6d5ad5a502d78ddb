package com.dradedex.agent.settings

/** Where Hana's accessibility service stands. */
enum class AccessibilityState {
    /** Not enabled in the system's accessibility settings. */
    Off,

    /** Enabled in settings, but the service is not connected (killed or not yet bound). */
    NotConnected,

    /** Enabled and connected. */
    On,
}
