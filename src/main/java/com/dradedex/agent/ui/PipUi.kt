/*
 * Immutable Pip view flags, defaulting to hidden, collapsed, not closed, in Running mode.
 */
package com.dradedex.agent.ui

data class PipUi(
    val visible: Boolean = false,
    val mode: PipMode = PipMode.Running,
    val expanded: Boolean = false,
    val closed: Boolean = false,
)
