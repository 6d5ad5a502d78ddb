/*
 * Lists the text-entry paths, each paired with a lowercase wire string.
 */
package com.dradedex.agent.core.security

enum class VirtualDisplayInputPath(val wire: String) {
    SHORTCUT("shortcut"),
    PASTE_KEY("paste_key"),
    CLIPBOARD("clipboard"),
    IME("ime"),
    HAND_TO_USER("hand_to_user"),
}
