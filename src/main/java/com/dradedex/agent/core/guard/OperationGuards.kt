package com.dradedex.agent.core.guard

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.abs
import kotlin.math.floor

/** 动作签名：工具名 + 规约后的参数（键按字典序排列）；reason 不计入。坐标按 50 分桶，完整滑动坐标折算为方向。 */
fun actionSignature(tool: String, args: JsonObject): String {
    val m = args.toMutableMap().apply { remove("reason") }

    // Quoted numbers are left as given and are never bucketed.
    fun n(e: JsonElement?): Double? = (e as? JsonPrimitive)?.takeUnless { it.isString }?.doubleOrNull
    val x = n(m["x"]); val y = n(m["y"])
    if (x != null && y != null) {
        // Floors into buckets of 50, so 149 becomes 2 and -1 becomes -1. This applies only when
        // both x and y are numeric.
        m["x"] = JsonPrimitive(floor(x / 50).toLong()); m["y"] = JsonPrimitive(floor(y / 50).toLong())
    }
    val sc = SWIPE_KEYS.map { n(m[it]) }
    if (sc.all { it != null }) {
        val dx = sc[2]!! - sc[0]!!; val dy = sc[3]!! - sc[1]!!
        // Ties count as vertical, and zero movement yields "+".
        val vertical = abs(dy) >= abs(dx)
        val d = if (vertical) dy else dx
        m["swipeDirection"] = JsonPrimitive((if (vertical) "V" else "H") + if (d < 0) "-" else "+")
        for (k in SWIPE_KEYS) m.remove(k)
    }
    fun stable(e: JsonElement): String = when (e) {
        is JsonObject -> e.keys.sorted().joinToString(",", "{", "}") { "${JsonPrimitive(it)}:${stable(e[it]!!)}" }
        is JsonArray -> e.joinToString(",", "[", "]", transform = ::stable)
        else -> e.toString()
    }
    return "$tool|${stable(JsonObject(m))}"
}

private val SWIPE_KEYS = listOf("startX", "startY", "endX", "endY")
