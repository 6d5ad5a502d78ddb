package com.dradedex.agent.core.uistate

/**
 * The facts one kind of screen gives its screen tools: the capability [id], how tool names are
 * spelled ([tool]), the result key naming where the screen is ([placeKey], e.g. "currentApp"),
 * the feedback key read when the screen shows nothing ([emptyHint]), the prefix of its snapshot
 * ids, the keys it can press (null: all), the tools with a prompt of their own ([ownPrompts]),
 * whether its tools may be replayed by a route and called from a sandbox script.
 */
class ScreenFamily(
    val id: String,
    val toolPrefix: String,
    val placeKey: String,
    val emptyHint: String,
    val snapshotPrefix: String,
    val keys: Set<KeyCombo>? = null,
    val ownPrompts: Set<String> = emptySet(),
    val routable: Boolean = false,
    val sandboxCallable: Boolean = false,
) {
    /** The name of this family's tool [base], e.g. "tap" or "web_tap". */
    fun tool(base: String): String = toolPrefix + base
}
