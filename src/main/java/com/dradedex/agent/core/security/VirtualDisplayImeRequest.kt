/*
 * Holds the API level, display and field capabilities of one text-entry request; every field
 * except sdkInt and displayId has a default.
 */
package com.dradedex.agent.core.security

data class VirtualDisplayImeRequest(
    val sdkInt: Int,
    val displayId: Int,
    val isVirtualDisplay: Boolean = displayId > DEFAULT_DISPLAY_ID,
    val isPasswordField: Boolean = false,
    val inWebView: Boolean = false,
    val hasAccessibilityNode: Boolean = true,
    val supportsShortcutSetText: Boolean = true,
    val supportsPasteKey: Boolean = true,
    val clipboardAvailable: Boolean = true,
    /** True when the soft keyboard is visible on the target display. */
    val imeVisibleOnTargetDisplay: Boolean = false,
) {
    companion object {
        const val DEFAULT_DISPLAY_ID = 0
    }
}
