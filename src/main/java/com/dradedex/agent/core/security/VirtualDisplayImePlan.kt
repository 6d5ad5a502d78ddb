package com.dradedex.agent.core.security

/**
 * Input path selection for text entry on a virtual display: whether the IME guard
 * is active, which path to try first and which fallbacks follow it.
 */
data class VirtualDisplayImePlan(
    val guardActive: Boolean,
    val suppressSoftIme: Boolean,
    val avoidTapToFocusImePopup: Boolean,
    val primaryPath: VirtualDisplayInputPath,
    val fallbackPaths: List<VirtualDisplayInputPath>,
    val clearClipboardAfterPaste: Boolean,
    /** Whether IME paths may be considered on the target display. */
    val imeAllowed: Boolean,
    val reason: String,
) {
    /** The primary path followed by the fallback paths, in order. */
    val orderedPaths: List<VirtualDisplayInputPath>
        get() = listOf(primaryPath) + fallbackPaths
}
