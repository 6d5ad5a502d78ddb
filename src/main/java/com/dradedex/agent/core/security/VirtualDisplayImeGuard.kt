/*
 * Decides which text-input paths may be used on a display, withholding the IME on Android 14+
 * virtual displays and withholding clipboard paths from password fields. Both public decisions
 * call shouldGuard first. decideInputPlan builds an ordered path list whose head becomes the
 * primary path and whose tail becomes the fallbacks, while isPathPermitted checks a single path.
 * No state is kept.
 */
package com.dradedex.agent.core.security

/** Android 14+ virtual-display focus guard for IME-based password input. */
object VirtualDisplayImeGuard {
    const val ANDROID_14_API_LEVEL = 34
    const val DEFAULT_DISPLAY_ID = 0

    /**
     * IME is refused only when guarded, and PASTE_KEY and CLIPBOARD are refused for password
     * fields even when unguarded, so SHORTCUT and HAND_TO_USER always pass.
     */
    fun isPathPermitted(path: VirtualDisplayInputPath, request: VirtualDisplayImeRequest): Boolean {
        val guarded = shouldGuard(request.sdkInt, request.displayId, request.isVirtualDisplay)
        if (path == VirtualDisplayInputPath.IME && guarded) return false
        if ((path == VirtualDisplayInputPath.PASTE_KEY || path == VirtualDisplayInputPath.CLIPBOARD) && request.isPasswordField) {
            return false
        }
        return true
    }

    fun decideInputPlan(request: VirtualDisplayImeRequest): VirtualDisplayImePlan {
        val guarded = shouldGuard(request.sdkInt, request.displayId, request.isVirtualDisplay)
        // IME is always appended last here, so the list is never empty and first() cannot throw.
        if (!guarded) {
            val fallbacks = mutableListOf<VirtualDisplayInputPath>()
            // For example, a non-password field with a native node outside a WebView and with
            // shortcut, paste key and clipboard all available gives SHORTCUT as primary and
            // PASTE_KEY, CLIPBOARD, IME as fallbacks.
            if (request.hasAccessibilityNode && !request.inWebView && request.supportsShortcutSetText) {
                fallbacks += VirtualDisplayInputPath.SHORTCUT
            }
            if (!request.isPasswordField && request.supportsPasteKey && request.clipboardAvailable) {
                fallbacks += VirtualDisplayInputPath.PASTE_KEY
                fallbacks += VirtualDisplayInputPath.CLIPBOARD
            }
            fallbacks += VirtualDisplayInputPath.IME
            // The physical label is used only when displayId is at most 0 and the display is not
            // virtual; every other unguarded case gets the pre-Android-14 label.
            return VirtualDisplayImePlan(
                false,
                false,
                false,
                fallbacks.first(),
                fallbacks.drop(1),
                fallbacks.contains(VirtualDisplayInputPath.PASTE_KEY) ||
                    fallbacks.contains(VirtualDisplayInputPath.CLIPBOARD),
                true,
                if ((request.displayId <= 0) && !request.isVirtualDisplay) {
                    "physical_display_ime_safe"
                } else {
                    "pre_android_14_ime_allowed"
                },
            )
        }

        // Guarded password fields never get IME or clipboard paths: SHORTCUT with a HAND_TO_USER
        // fallback when a native node supports it, otherwise HAND_TO_USER alone.
        if (request.isPasswordField) {
            val primary = if (request.hasAccessibilityNode && !request.inWebView && request.supportsShortcutSetText) {
                VirtualDisplayInputPath.SHORTCUT
            } else {
                VirtualDisplayInputPath.HAND_TO_USER
            }
            val fallbacks = if (primary == VirtualDisplayInputPath.SHORTCUT) {
                listOf(VirtualDisplayInputPath.HAND_TO_USER)
            } else {
                emptyList()
            }
            return VirtualDisplayImePlan(
                true,
                true,
                true,
                primary,
                fallbacks,
                false,
                false,
                if (primary == VirtualDisplayInputPath.SHORTCUT) {
                    "android14_virtual_display_password_shortcut_only"
                } else {
                    "android14_virtual_display_password_requires_user_takeover"
                },
            )
        }

        val order = mutableListOf<VirtualDisplayInputPath>()
        // Outside a WebView the shortcut leads; otherwise clipboard paths lead and SHORTCUT, which
        // still needs a node, comes last. For example, a WebView with node, shortcut, paste key
        // and clipboard gives PASTE_KEY, CLIPBOARD, SHORTCUT.
        if (!request.inWebView && request.hasAccessibilityNode) {
            if (request.supportsShortcutSetText) order += VirtualDisplayInputPath.SHORTCUT
            if (request.supportsPasteKey && request.clipboardAvailable) {
                order += VirtualDisplayInputPath.PASTE_KEY
                order += VirtualDisplayInputPath.CLIPBOARD
            } else if (request.clipboardAvailable) {
                order += VirtualDisplayInputPath.CLIPBOARD
            }
        } else {
            if (request.supportsPasteKey && request.clipboardAvailable) {
                order += VirtualDisplayInputPath.PASTE_KEY
                order += VirtualDisplayInputPath.CLIPBOARD
            } else if (request.clipboardAvailable) {
                order += VirtualDisplayInputPath.CLIPBOARD
            }
            if (request.supportsShortcutSetText && request.hasAccessibilityNode) {
                order += VirtualDisplayInputPath.SHORTCUT
            }
        }
        // When nothing is supported, HAND_TO_USER fills the list, which keeps first() safe.
        if (order.isEmpty()) {
            order += VirtualDisplayInputPath.HAND_TO_USER
        }
        val clipboardBlocked = order.contains(VirtualDisplayInputPath.PASTE_KEY) ||
            order.contains(VirtualDisplayInputPath.CLIPBOARD)
        // The third argument is true when the IME is not visible on the target display, and the
        // reason label ends with the primary path's wire value.
        return VirtualDisplayImePlan(
            true,
            true,
            !request.imeVisibleOnTargetDisplay,
            order.first(),
            order.drop(1),
            clipboardBlocked,
            false,
            "android14_virtual_display_ime_suppressed_prefer_${order.first().wire}",
        )
    }

    /**
     * All three checks must hold, so sdk 34 with displayId 0 and isVirtualDisplay true returns
     * false; by default a display counts as virtual when its id exceeds 0.
     */
    fun shouldGuard(sdkInt: Int, displayId: Int, isVirtualDisplay: Boolean = displayId > DEFAULT_DISPLAY_ID): Boolean =
        sdkInt >= ANDROID_14_API_LEVEL && isVirtualDisplay && displayId > DEFAULT_DISPLAY_ID
}
