/*
 * Keeps a process-wide, insertion-ordered map of text values under "$reg:"-prefixed keys, and
 * expands references to them inside later text. Every store and lookup adds the prefix when it is
 * missing, so "order_id" and "$reg:order_id" name the same register. All public methods
 * synchronize on the object, which guards the shared map. captureFromToolContent fills registers
 * from tool results, and resolve substitutes them into outgoing text.
 */
package com.dradedex.agent.core.bus

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Zero-copy Register Bus (In-memory):
 * - Stores values (e.g. order id, tracking no.) by semantic key
 * - Supports `$reg:key` reference resolution for later tool calls
 */
object RegisterBus {
    private const val MAX_REGISTERS = 128
    private const val MAX_CHAR_PER_REGISTER = 12000
    const val PREFIX = "\$reg:"

    private val registers = LinkedHashMap<String, String>()
    private val REG_TAG_REGEX = Regex("<[^>:]+:(\\x24reg:[a-zA-Z0-9_-]+)>")
    private val REG_REF_REGEX = Regex("\\x24reg:([a-zA-Z0-9_-]+)")

    @Synchronized
    fun clear() {
        registers.clear()
    }

    @Synchronized
    fun put(key: String, value: String) {
        if (value.isBlank()) return
        val k = if (key.startsWith(PREFIX)) key else "$PREFIX$key"
        // Eviction only happens for a new key. With 128 entries, adding another drops the
        // oldest-inserted one, while overwriting an existing key keeps its original slot.
        if (registers.size >= MAX_REGISTERS && !registers.containsKey(k)) {
            val first = registers.keys.firstOrNull()
            if (first != null) registers.remove(first)
        }
        registers[k] = value.take(MAX_CHAR_PER_REGISTER)
    }

    @Synchronized
    fun get(key: String): String? {
        val k = if (key.startsWith(PREFIX)) key else "$PREFIX$key"
        return registers[k]
    }

    @Synchronized
    fun resolve(text: String): String {
        if (!text.contains(PREFIX)) return text
        // Tag references such as "<id:$reg:x>" are replaced first, brackets and all. Bare "$reg:x"
        // references follow, so references inside substituted values are expanded too. Unknown
        // keys are left unchanged.
        val withRegMark = REG_TAG_REGEX.replace(text) { m ->
            val key = m.groupValues[1]
            registers[key] ?: m.value
        }
        return REG_REF_REGEX.replace(withRegMark) { m ->
            registers[m.value] ?: m.value
        }
    }

    @Synchronized
    fun captureFromToolContent(content: JsonObject, step: Int) {
        val text = extractTextCandidate(content) ?: return
        // Text shorter than 8 characters is skipped. "latest" is overwritten on each capture but
        // keeps its first insertion slot, so it can be evicted as the oldest entry.
        if (text.length >= 8) {
            put("$PREFIX" + "step$step", text)
            put("$PREFIX" + "latest", text)
        }
    }

    @Synchronized
    fun snapshot(): Map<String, String> = LinkedHashMap(registers)

    private fun extractTextCandidate(content: JsonObject): String? {
        // The first listed field with non-blank text wins. Primitives give their content, and JSON
        // null is skipped; objects and arrays give their JSON text.
        val keys = listOf("extracted", "text", "content", "items", "data", "summary", "visibleText")
        for (k in keys) {
            val v = content[k] ?: continue
            val s = when (v) {
                is JsonPrimitive -> v.contentOrNull
                is JsonObject -> v.toString()
                else -> v.toString()
            }
            if (!s.isNullOrBlank()) return s
        }
        return null
    }
}
