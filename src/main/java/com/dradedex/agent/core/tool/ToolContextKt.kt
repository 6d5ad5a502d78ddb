package com.dradedex.agent.core.tool

/** Trims [s] and caps it at 200 characters, ending with an ellipsis when cut. */
fun capField(s: String) = s.trim().let { if (it.length <= 200) it else it.take(199) + "\u2026" }

/** [capField] called on the string itself. */
@JvmName("capFieldOf")
fun String.capField() = capField(this)
