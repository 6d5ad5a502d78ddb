package com.dradedex.agent.core.cap.web

import kotlinx.serialization.json.JsonElement

/** The value an evaluated expression returned (JSON), or the [error] it threw. */
data class EvalJs(val value: JsonElement?, val error: String? = null)
