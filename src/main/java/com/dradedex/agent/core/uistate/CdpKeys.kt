/*
 * Resolves key names, single letters and digits, aliases, Android key codes and "+"-joined combo
 * strings into CdpKey values. Named keys sit in an ordered table, and aliases plus a lowercase
 * index feed the name lookup. parseCombo reuses that lookup for the last part after mapping the
 * earlier parts to modifiers. Letters and digits are built from their character codes instead of
 * being stored. Unknown input gives null from each of the three public functions.
 */
package com.dradedex.agent.core.uistate

/** @see CdpKey */
object CdpKeys {

    // Android KEYCODE_NUMPAD_ENTER.
    private const val ANDROID_NUMPAD_ENTER = 160

    /** Named keys, indexed by name. */
    private val NAMED: Map<String, CdpKey> = linkedMapOf(
        "Enter"      to CdpKey("Enter",      "Enter",     13, "\r", 66),
        "Tab"        to CdpKey("Tab",        "Tab",       9,  null, 61),
        "Backspace"  to CdpKey("Backspace",  "Backspace", 8,  null, 67),
        "Delete"     to CdpKey("Delete",     "Delete",    46, null, 112),
        "Escape"     to CdpKey("Escape",     "Escape",    27, null, 111),
        "Space"      to CdpKey(" ",          "Space",     32, " ",  62),
        "ArrowUp"    to CdpKey("ArrowUp",    "ArrowUp",   38, null, 19),
        "ArrowDown"  to CdpKey("ArrowDown",  "ArrowDown", 40, null, 20),
        "ArrowLeft"  to CdpKey("ArrowLeft",  "ArrowLeft", 37, null, 21),
        "ArrowRight" to CdpKey("ArrowRight", "ArrowRight",39, null, 22),
        "Home"       to CdpKey("Home",       "Home",      36, null, 122),
        "End"        to CdpKey("End",        "End",       35, null, 123),
        "PageUp"     to CdpKey("PageUp",     "PageUp",    33, null, 92),
        "PageDown"   to CdpKey("PageDown",   "PageDown",  34, null, 93),
    )

    /** Other accepted spellings of named keys. */
    private val ALIASES: Map<String, String> = mapOf(
        "return" to "Enter",
        "esc"    to "Escape",
        "del"    to "Delete",
        "up"     to "ArrowUp",
        "down"   to "ArrowDown",
        "left"   to "ArrowLeft",
        "right"  to "ArrowRight",
        " "      to "Space",
    )

    /**
     * Keys are lowercase, so parseCombo lowercases each part before lookup, and several spellings
     * map to one modifier, e.g. ctrl and control both give Control.
     */
    private val MODIFIERS: Map<String, KeyModifier> = mapOf(
        "control" to KeyModifier.Control, "ctrl" to KeyModifier.Control,
        "shift"   to KeyModifier.Shift,
        "alt"     to KeyModifier.Alt,     "option" to KeyModifier.Alt,
        "meta"    to KeyModifier.Meta,    "cmd" to KeyModifier.Meta, "command" to KeyModifier.Meta,
    )

    /** Lookup by name, case-insensitively. */
    private val BY_LOWER: Map<String, CdpKey> =
        NAMED.entries.associate { it.key.lowercase() to it.value }

    /** Resolves a key name, letter or digit to its key, or null if unknown. */
    fun named(name: String): CdpKey? {
        // A lone space is kept untrimmed because trimming would empty it, and any other blank name
        // returns null.
        val word = if (name == " ") name else name.trim().ifEmpty { return null }
        // Letters and digits return early from inside the when, and only the else branch yields a
        // name for the table lookup; e.g. '7' (code 55) gives androidKeyCode 55 - 41 = 14.
        val canonical = when {
            // KeyboardEvent.key for a printable key is the character itself.
            word.length == 1 && word[0].let { it in 'a'..'z' || it in 'A'..'Z' } -> {
                // Uppercasing gives code and keyCode, e.g. 'q' becomes 'Q' (81): code KeyQ,
                // keyCode 81, key and text 'q', androidKeyCode 81 - 36 = 45.
                val ch = word[0].uppercaseChar()
                return CdpKey(
                    key = word[0].lowercase(),
                    code = "Key$ch",
                    keyCode = ch.code,
                    text = word[0].lowercase(),
                    // KEYCODE_A (29) onwards.
                    androidKeyCode = ch.code - 36,
                )
            }
            // Same, digit row.
            word.length == 1 && word[0] in '0'..'9' ->
                return CdpKey(
                    key = word,
                    code = "Digit$word",
                    keyCode = word[0].code,
                    text = word,
                    // KEYCODE_0 (7) onwards.
                    androidKeyCode = word[0].code - 41,
                )
            else -> ALIASES[word.lowercase()] ?: word
        }
        // Aliases map to NAMED's spelling and both sides compare lowercase, so 'ESC' becomes
        // 'esc', then 'Escape', then 'escape', and finds the Escape key.
        return BY_LOWER[canonical.lowercase()]
    }

    /** The CDP key for an Android key code, or null if none is known. */
    fun forAndroid(keyCode: Int): CdpKey? {
        // Numpad Enter has no row in NAMED, so it is derived from Enter.
        if (keyCode == ANDROID_NUMPAD_ENTER) {
            // copy keeps Enter's key, keyCode 13 and carriage-return text, changing only code and
            // the Android code.
            return NAMED.getValue("Enter").copy(
                code = "NumpadEnter",
                androidKeyCode = ANDROID_NUMPAD_ENTER,
            )
        }
        // Scans in insertion order and the first match wins; letters and digits are not in NAMED,
        // so 29 gives null.
        return NAMED.values.firstOrNull { it.androidKeyCode == keyCode }
    }

    /** Turn `ctrl+shift+a`/`cmd+c` into a [KeyCombo]. */
    fun parseCombo(spec: String): KeyCombo? {
        // 'ctrl + shift + a' splits into three trimmed parts.
        val parts = spec.trim().split('+').map { it.trim() }
        // Rejects blank specs and stray separators, e.g. '' or 'ctrl++'.
        if (parts.isEmpty() || parts.any { it.isEmpty() }) return null
        // Every part but the last must be a modifier, and the return inside map exits with null on
        // the first unknown one.
        val modifiers = parts.dropLast(1).map { MODIFIERS[it.lowercase()] ?: return null }
        // Repeats such as 'ctrl+control+a' are rejected because both map to Control.
        if (modifiers.toSet().size != modifiers.size) return null
        // The last part goes through named, so aliases, letters and digits work, and a one-part
        // spec has no modifiers.
        val key = named(parts.last()) ?: return null
        return KeyCombo(modifiers, key)
    }
}
