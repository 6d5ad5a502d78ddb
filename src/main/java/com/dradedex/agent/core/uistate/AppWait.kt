/*
 * Four named outcomes that a wait operation can report.
 */
package com.dradedex.agent.core.uistate

enum class AppWait {
    Free,

    TimedOut,

    WouldDeadlock,

    Unsupported,
}
