/*
 * Validates a tool call's JSON arguments and reads them as typed values. The constructor rejects
 * any key that is neither in the tool's allowed list nor a tolerated extra. It then rejects any
 * required key that is missing or JSON null, so a built instance has passed both checks. Each
 * reader returns null for an absent or null key, or its default where it takes one. It throws
 * ArgError naming the field when the value has the wrong shape or range.
 */
package com.dradedex.agent.core.tool

import com.dradedex.agent.core.prompt.Feedback

import kotlin.math.floor
import kotlin.math.roundToInt

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Validating reader over a tool call's JSON arguments. Keys are checked against
 * [tool].allowed (plus the tolerated extras) and [tool].required on construction.
 */
class Args(val tool: ToolDef, val o: JsonObject) {
  init {
    // Only the first unknown key is reported, and the hint lists the allowed keys without
    // "reason".
    val k = o.keys.firstOrNull { it !in SAFE_EXTRA_KEYS && it !in tool.allowed }
    if (k != null) {
      val hint = Feedback.format("args.unknown", "tool" to tool.name, "allowed" to tool.allowed.filter { it != "reason" }.joinToString())
      // The error's field is the unknown key itself; tools that accept "ref" get the hint wrapped
      // in a second feedback message.
      throw ArgError(k,
        if (tool.allowed.contains("ref"))
          Feedback.format("args.unknown_ref", "unknown" to hint)
        else hint)
    }
    tool.required.firstOrNull { o[it] == null || o[it] is JsonNull }?.let { throw ArgError(it, "required") }
  }

  /** Raw scalar for [key], or null if absent/null. Throws on a non-scalar value. */
  private fun prim(key: String): JsonPrimitive? {
    return when (val v = o[key]) {
      null, is JsonNull -> null
      is JsonPrimitive -> v
      else -> throw ArgError(key, "must be a scalar")
    }
  }

  /** String field: trimmed length at least [min], raw length at most [max]. For `text`
   *  only, `content`, `query`, `value` and `input` are read as fallbacks. */
  fun str(k: String, min: Int = 1, max: Int = Int.MAX_VALUE): String? {
    // Fallbacks apply only for "text", and errors still name "text" even when the value came from,
    // say, "content".
    val p = prim(k)
      ?: if (k == "text") prim("content") ?: prim("query") ?: prim("value") ?: prim("input") else null
    if (p == null) return null
    if (!p.isString) throw ArgError(k, "must be a string")
    val s = p.content
    // Blankness is judged on the trimmed text but the raw text is returned, so " a " with min 1
    // comes back with its spaces.
    if (s.trim().length < min) throw ArgError(k, "must not be blank")
    if (s.length > max) throw ArgError(k, "must be at most $max characters")
    return s
  }

  fun number(k: String): Double? {
    val p = prim(k) ?: return null
    // Both a JSON number and a numeric string such as "12" are accepted; NaN and infinities are
    // rejected.
    return p.content.trim().toDoubleOrNull()?.takeIf { it.isFinite() } ?: throw ArgError(k, "must be a number")
  }

  fun int_(k: String, min: Int, max: Int): Int? {
    val n = number(k) ?: return null
    // 3.0 passes as 3, while 3.5 is rejected before the range check.
    if (n != floor(n)) throw ArgError(k, "must be an integer")
    if (n < min || n > max) throw ArgError(k, "must be between $min and $max")
    return n.toInt()
  }

  /** Same as [int_]. */
  fun int(k: String, min: Int, max: Int): Int? = int_(k, min, max)

  /** Coordinate normalised to 0..999. A two-element array yields its midpoint; fractions
   *  in (0, 1) are scaled up, 1000..1050 is rejected and larger values are scaled down
   *  as pixels. */
  fun coord(k: String): Int? {
    val value = o[k]
    // For [100, 300] this gives 200. If either item is not numeric, number(k) then throws, because
    // the array is not a scalar.
    if (value is JsonArray && value.size == 2) {
      val first = (value[0] as? JsonPrimitive)?.content?.toDoubleOrNull()
      val second = (value[1] as? JsonPrimitive)?.content?.toDoubleOrNull()
      if (first != null && second != null) return normalizeCoordValue((first + second) / 2.0, k)
    }
    return number(k)?.let { normalizeCoordValue(it, k) }
  }

  private fun normalizeCoordValue(n: Double, key: String): Int {
    if (n < 0.0) throw ArgError(key, "must be between 0 and 999")
    return when {
      // Only the open interval (0, 1) counts as a fraction: 0.5 gives 499.5, which rounds to 500,
      // while 0 and 1 fall through as plain integers.
      n in 0.0..1.0 && n != 0.0 && n != 1.0 -> (n * 999.0).roundToInt().coerceIn(0, 999)
      n in 0.0..999.0 -> {
        if (n != floor(n)) throw ArgError(key, "must be an integer")
        n.roundToInt().coerceIn(0, 999)
      }
      n in 1000.0..1050.0 -> throw ArgError(key, "must be between 0 and 999")
      else -> {
        // Any key containing "x", in any case, is scaled by a width and others by a height. For
        // example, x=1200 uses 1220 and gives 983, and y=1800 uses 2400 and gives 749.
        val denom = if (key.equals("x", true) || key.contains("x", true))
          (if (n > 1400) 1440.0 else if (n > 1100) 1220.0 else 1080.0)
        else (if (n > 2800) 3200.0 else if (n > 2500) 2712.0 else 2400.0)
        (n / denom * 999.0).roundToInt().coerceIn(0, 999)
      }
    }
  }

  fun strList(k: String, min: Int, max: Int, itemMax: Int = 200): List<String>? {
    val v = o[k] ?: return null
    if (v is JsonNull) return null
    if (v !is JsonArray) throw ArgError(k, "must be an array of strings")
    if (v.size !in min..max) throw ArgError(k, "must have $min-$max items")
    return v.map {
      val p = it as? JsonPrimitive ?: throw ArgError(k, "items must be non-blank strings up to $itemMax characters")
      if (!p.isString || p.content.isBlank() || p.content.length > itemMax)
        throw ArgError(k, "items must be non-blank strings up to $itemMax characters")
      p.content
    }
  }

  fun intList(k: String, min: Int, max: Int): List<Int>? {
    val v = o[k] ?: return null
    if (v is JsonNull) return null
    if (v !is JsonArray) throw ArgError(k, "must be an array of integers")
    if (v.size !in min..max) throw ArgError(k, "must have $min-$max items")
    return v.map {
      // Numeric strings are rejected here, unlike number(), and every item must be at least 1.
      val n = (it as? JsonPrimitive)?.takeUnless { p -> p.isString }?.content?.toDoubleOrNull()
      if (n == null || n != floor(n) || n < 1 || n > Int.MAX_VALUE)
        throw ArgError(k, "items must be positive integers")
      n.toInt()
    }
  }

  fun bool(k: String, default: Boolean): Boolean {
    val p = prim(k) ?: return default
    // String or bare forms of "true" and "false" are accepted in any case, and an empty string
    // means false. A number such as 1 is rejected.
    return when (p.content.trim().lowercase()) {
      "true" -> true
      "false", "" -> false
      else -> throw ArgError(k, "must be a boolean")
    }
  }

  /** `ref` and `snapshotId` come together or not at all. */
  fun ref(located: Boolean = false): Pair<String, String>? {
    val r = str("ref")
    val s = str("snapshotId")
    // Pairing is checked before the ref's form, and located refs pass only when located is true.
    return when {
      r == null && s == null -> null
      r == null -> throw ArgError("ref", "required when snapshotId is given")
      s == null -> throw ArgError("snapshotId", "required when ref is given")
      !REF_RE.matches(r) -> throw ArgError("ref", "must look like @e3")
      !located && LOCATED_REF.matches(r) -> throw ArgError("ref",
        "@vN from locating on screen can only be tapped or typed into; use an @eN ref from a screen read here")
      else -> r to s
    }
  }
}
