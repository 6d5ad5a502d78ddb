package com.dradedex.agent.core.uistate

/**
 * Encodes a [ScreenSnapshot]'s accessibility tree for a VLM/LLM context window.
 *
 * [UiTreeFormat.JSON] is the full JSON tree; the [UiTreeFormat.COMPACT] form drops
 * inert fields (empty text, default flags, redundant labels) to cut input tokens.
 */
enum class UiTreeFormat {
    /** Full JSON tree. */
    JSON,

    /** Compressed, token-minified tree — see [UiTreeCompact.format]. */
    COMPACT
}
