package com.dradedex.agent.core.cap.web

import kotlinx.serialization.json.JsonObject

/** One call a page script made through `hana.*`: its [id] (0 for a log line), [op] and [args]. */
data class ScriptCall(val id: Int, val op: String, val args: JsonObject)
