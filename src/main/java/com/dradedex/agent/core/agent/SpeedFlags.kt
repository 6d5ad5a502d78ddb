package com.dradedex.agent.core.agent

/**
 * The agent's performance levers in one place: which latency strategies are on for a run.
 * All levers default to off ([OFF]).
 */
data class SpeedFlags(
    val inlineScreen: Boolean = false,
    val batchSteps: Boolean = false,
    val replay: Boolean = false,
    val deepLinks: Boolean = false,
    val lightSteps: Boolean = false,
    val parallelTasks: Boolean = false,
    val structuredCompaction: Boolean = false,
    val adaptiveVision: Boolean = false,
    val fastPath: Boolean = false,
) {
    /** Every lever by key, with its current state. */
    private fun on(): Map<String, Boolean> =
        mapOf(
            "inlineScreen" to inlineScreen,
            "batchSteps" to batchSteps,
            "replay" to replay,
            "deepLinks" to deepLinks,
            "lightSteps" to lightSteps,
            "parallelTasks" to parallelTasks,
            "structuredCompaction" to structuredCompaction,
            "adaptiveVision" to adaptiveVision,
            "fastPath" to fastPath,
        )

    /** Canonical compact form — `"none"` when all off, else sorted enabled lever keys joined by `,`. */
    fun describe(): String {
        // Sorted alphabetically, so the same flag set always describes identically whatever the
        // declaration order.
        val on =
            on()
                .filterValues { it }
                .keys
                .sorted()
        // The output parses back to the same flags, e.g. "batchSteps,replay", or "none" for OFF.
        return if (on.isEmpty()) NONE else on.joinToString(",")
    }

    companion object {
        /** Every lever off. */
        val OFF = SpeedFlags()

        /**
         * Parses a speed spec. Grammar:
         *  - `""` / `"none"` → [OFF] (everything off)
         *  - `k=v,k=v,...` with v ∈ {`on`,`off`}; a bare `k` means `on`
         *
         * Unknown keys are a hard error. A flag omitted from the spec is off.
         *
         * @throws IllegalArgumentException on an unknown key or a value other than on/off.
         */
        fun parse(spec: String): SpeedFlags {
            val s = spec.trim()
            // Only the exact lowercase word counts; "None" or "none,replay" fail as unknown keys.
            if (s.isEmpty() || s == NONE) return OFF
            val values = LinkedHashMap<String, Boolean>()
            for (rawPart in s.split(',')) {
                val part = rawPart.trim()
                if (part.isEmpty()) continue // tolerate stray/trailing commas
                // A part like "=on" yields an empty key, which is rejected as unknown.
                val key = part.substringBefore('=').trim()
                // A bare key means on; "replay=" gives an empty value and throws.
                val raw = if ('=' in part) part.substringAfter('=').trim() else "on"
                // Checked before key and value validation, so any value for a retired key is
                // ignored, even an invalid one.
                if (key in RETIRED) continue // retired lever, ignored
                require(key in KEYS) { "unknown speed flag: $key" }
                // Repeated keys are allowed and the last one wins: "replay,replay=off" leaves
                // replay off.
                values[key] =
                    when (raw) {
                        "on" -> true
                        "off" -> false
                        else -> throw IllegalArgumentException("speed flag $key must be on or off, got $raw")
                    }
            }
            // Keys absent from the spec stay off, so a spec of only commas like ",," equals OFF.
            return SpeedFlags(
                inlineScreen = values["inlineScreen"] ?: false,
                batchSteps = values["batchSteps"] ?: false,
                replay = values["replay"] ?: false,
                deepLinks = values["deepLinks"] ?: false,
                lightSteps = values["lightSteps"] ?: false,
                parallelTasks = values["parallelTasks"] ?: false,
                structuredCompaction = values["structuredCompaction"] ?: false,
                adaptiveVision = values["adaptiveVision"] ?: false,
                fastPath = values["fastPath"] ?: false,
            )
        }

        private const val NONE = "none"

        /** The accepted keys, derived from [OFF]. */
        private val KEYS = OFF.on().keys

        /** Retired levers that [parse] silently accepts and ignores. */
        private val RETIRED = setOf("cacheFriendlyPrune")
    }
}
