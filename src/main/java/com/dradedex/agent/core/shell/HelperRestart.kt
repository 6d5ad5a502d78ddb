package com.dradedex.agent.core.shell

/** How the helper can be started again. */
enum class HelperRestart {
    None,
    Wireless,
    UsbCommand,
}
