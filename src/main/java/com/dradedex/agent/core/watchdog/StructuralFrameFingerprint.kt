/*
 * Turns a screen scan into a short string that can be stored and compared. from() reads a
 * JsonObject payload's activity, element list or count, up to five element labels and a screenshot
 * id, snapshot id or aHash. It packs these into a StructuralFrameFingerprint and renders it with
 * toNormalizedSignature. A payload with none of these fields becomes a digest of its first four
 * entries, and a value that is not a JsonObject becomes a filtered text stem prefixed by the
 * package.
 */
package com.dradedex.agent.core.watchdog

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Structural Frame Fingerprint.
 *
 * Captures the structure of a screen rather than its raw pixels:
 *   - Package name + activity (screen identity)
 *   - Dominant text signatures (key visible labels)
 *   - Interactive element count
 *   - Optional: surface digest (screenshot/snapshot id or aHash)
 */
data class StructuralFrameFingerprint(
    val packageName: String,
    val activityName: String = "",
    val dominantTextSignatures: List<String> = emptyList(),
    val interactiveElementCount: Int = 0,
    val surfaceDigest: String = "",
) {
    /** Normalized signature string for storage and comparison. */
    fun toNormalizedSignature(): String {
        // Keeps only the first five texts; from() already limits the list to five entries of at
        // most 15 characters each.
        val textPart = dominantTextSignatures.take(5).joinToString(",")
        return buildString {
            append(packageName)
            if (activityName.isNotBlank()) append("/$activityName")
            // A zero count is omitted, so an explicit 0 and an absent count give the same
            // signature; for example package "a", activity "Main", count 3 and texts ["OK"] give
            // "a/Main#3:[OK]".
            if (interactiveElementCount > 0) append("#$interactiveElementCount")
            if (textPart.isNotBlank()) append(":[$textPart]")
            if (surfaceDigest.isNotBlank()) append("@$surfaceDigest")
        }.take(120)  // hard cap
    }

    companion object {
        /**
         * Build a normalized fingerprint signature from a scan payload (JsonObject or string fallback).
         *
         * @param packageName Package name; null is treated as empty.
         * @param rawContent Scan JSON payload or any other value for the text fallback;
         * null returns just the package name.
         */
        fun from(
            packageName: String?,
            rawContent: Any?,
        ): String {
            val pkg = packageName ?: ""
            // With no content the signature is just the package name, which is empty when
            // packageName was null.
            if (rawContent == null) return pkg
            if (rawContent is JsonObject) {
                // "activity" wins over "activityName"; a value that is an object or array counts
                // as absent.
                val activity = (rawContent["activity"] as? JsonPrimitive)?.content
                    ?: (rawContent["activityName"] as? JsonPrimitive)?.content
                    ?: ""

                val screen = rawContent["screen"] as? JsonObject
                // A top-level "elements" array takes priority over screen.elements.
                val elements = (rawContent["elements"] as? JsonArray)
                    ?: (screen?.get("elements") as? JsonArray)

                // The array size wins; otherwise elementCount is parsed, and a missing or
                // non-integer value becomes 0.
                val elementCount = when (elements) {
                    null -> (rawContent["elementCount"] as? JsonPrimitive)?.content?.toIntOrNull()
                        ?: (screen?.get("elementCount") as? JsonPrimitive)?.content?.toIntOrNull()
                        ?: 0
                    else -> elements.size
                }

                val textSignatures = mutableListOf<String>()
                if (elements != null) {
                    elements.forEach { element ->
                        if (element is JsonObject) {
                            val text = (element["text"] as? JsonPrimitive)?.content
                                ?: (element["name"] as? JsonPrimitive)?.content
                                ?: (element["label"] as? JsonPrimitive)?.content
                            // Blank or missing texts take no slot, and later elements are still
                            // visited after five texts are collected.
                            if (!text.isNullOrBlank() && textSignatures.size < 5) {
                                textSignatures.add(text.trim().take(15))
                            }
                        }
                    }
                }

                val rawScreenshotId = (rawContent["screenshotId"] as? JsonPrimitive)?.content
                    ?: (rawContent["snapshotId"] as? JsonPrimitive)?.content
                    ?: (screen?.get("screenshotId") as? JsonPrimitive)?.content
                    ?: (rawContent["aHash"] as? JsonPrimitive)?.content
                    ?: ""

                // This fallback is skipped when elements is an empty array rather than absent, so
                // such a payload renders as the package name alone.
                if (elements == null && activity.isBlank() && rawScreenshotId.isBlank() && elementCount <= 0) {
                    // The result depends on the object's entry order, so the same fields in
                    // another order give a different string.
                    val stableKeys = rawContent.entries.take(4).joinToString(";") { (k, v) ->
                        val valStr = (v as? JsonPrimitive)?.content ?: v.toString()
                        "$k=${valStr.take(20)}"
                    }
                    val fallback = if (pkg.isNotEmpty()) "$pkg:{$stableKeys}" else "{$stableKeys}"
                    return if (fallback.length > 120) fallback.take(120) else fallback
                }

                // The digest is cut to 16 characters before the whole signature is capped at 120.
                val fp = StructuralFrameFingerprint(
                    packageName = pkg,
                    activityName = activity,
                    dominantTextSignatures = textSignatures,
                    interactiveElementCount = elementCount,
                    surfaceDigest = rawScreenshotId.take(16),
                )
                return fp.toNormalizedSignature()
            }
            val raw = rawContent.toString().trim()
            // Keeps only letters, digits and the characters : / _ - = ; so "id = 7, ok" becomes
            // "id=7ok", and only the first 60 kept characters are used.
            val normalized = raw.filter { it.isLetterOrDigit() || it == ':' || it == '/' || it == '_' || it == '-' || it == '=' || it == ';' }.take(60)
            val fallback = if (pkg.isNotEmpty()) "$pkg:$normalized" else normalized
            return if (fallback.length > 120) fallback.take(120) else fallback
        }
    }
}
