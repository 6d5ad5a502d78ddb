/*
 * Holds the shared names, bounds and timings for batched steps, including the do_steps tool name,
 * the field names a step object may carry, the step-count limits and the settle windows. It also
 * has two small helpers, one for classifying app-access error codes and one for reading an effect
 * kind from a JSON object.
 */
@file:JvmName("BatchRunnerKt")

package com.dradedex.agent.core.agent

import com.dradedex.agent.core.access.AppAccessDenied
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

const val DO_STEPS_TOOL = "do_steps"
internal const val EXPECT = "expect"
internal const val EXPECT_APP = "expect_app"
internal const val EXPECT_GONE = "expect_gone"
internal const val EXPECT_MAX = 200
internal const val MAX_STEPS = 20
internal const val MIN_STEPS = 1
const val RENDER_SETTLE_WINDOW_MS = 35L
internal const val SETTLE_MS = 35L
internal const val TIMEOUT_S = "timeout_s"
internal const val WAIT_STABLE = "wait_stable"

/** 一步对象里可出现的字段名。 */
internal val STEP_FIELDS = setOf(
    "tool", "args", "expect", "expect_gone",
    "expect_app", "wait_stable", "timeout_s",
)

/**
 * Defers to AppAccessDenied to tell whether an error code is an app-access code.
 */
internal fun appAccessDenied(code: String) = AppAccessDenied.isAppAccessCode(code)

/** 取 effect.kind；缺失或非原始值时为 null。 */
internal fun effectKind(c: JsonObject): String? =
    ((c["effect"] as? JsonObject)?.get("kind") as? JsonPrimitive)?.contentOrNull
