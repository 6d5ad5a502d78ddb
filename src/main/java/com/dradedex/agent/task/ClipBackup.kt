/*
 * Keeps an original and ours string pair as encrypted JSON: save encrypts the object's bytes and
 * writes Base64 text, load undoes each step, and clear writes null.
 */
package com.dradedex.agent.task

import com.dradedex.agent.settings.KeyCipher
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class ClipBackup(
    private val read: () -> String?,
    private val write: (String?) -> Unit,
    private val cipher: KeyCipher,
) {
    fun save(original: String, ours: String) {
        val json = buildJsonObject { put("original", original); put("ours", ours) }.toString()
        // Base64 turns the cipher's bytes into text for write.
        write(Base64.getEncoder().encodeToString(cipher.encrypt(json.toByteArray())))
    }

    // null for anything unreadable
    fun load(): Pair<String, String>? = runCatching {
        // Nothing stored returns null before any decoding.
        val blob = read() ?: return null
        val obj = Json.parseToJsonElement(
            String(cipher.decrypt(Base64.getDecoder().decode(blob))),
        ).jsonObject
        // A missing key makes getValue throw, which runCatching turns into null.
        obj.getValue("original").jsonPrimitive.content to
            obj.getValue("ours").jsonPrimitive.content
    }.getOrNull()

    fun clear() = write(null)
}
