package com.dradedex.agent.core.prompt

import kotlinx.serialization.Serializable

/**
 * A stable context block that can be prefixed before turn history.
 */
@Serializable
data class StaticPrefixBlock(
    val systemPrompt: String,              // Stable system instruction block
    val initialGoal: String? = null,       // Optional initial primary objective
    val toolSchemaJson: String? = null,    // Optional static tools/functions schema
    val fewShotExamples: List<String> = emptyList(), // Standardized seed dialogs if any
) {
    init {
        // Enforce that NO dynamic variables (dates, times, battery level, session ID) leak into the static prefix.
        validateNoDynamicLeaks(systemPrompt)
        // A null field is skipped; only text that is present gets checked.
        initialGoal?.let { validateNoDynamicLeaks(it) }
        toolSchemaJson?.let { validateNoDynamicLeaks(it) }
        fewShotExamples.forEach { validateNoDynamicLeaks(it) }
    }

    companion object {
        /**
         * These patterns are broad, so legitimate static text can fail: any "12:34", such as a
         * ratio, or "session_id: a" is rejected.
         */
        private val DYNAMIC_LEAK_PATTERNS = listOf(
            Regex("\\b\\d{4}[-/]\\d{2}[-/]\\d{2}"), // Date patterns like 2026-06-29 or 2026/06/29
            Regex("(?i)\\d{4}-\\d{2}-\\d{2}[T\\s]\\d{2}:\\d{2}(:\\d{2})?"), // ISO Date times
            Regex("\\b\\d{2}:\\d{2}(:\\d{2})?\\b"), // Time patterns like 14:35 or 14:35:22
            Regex("(?i)[\"']?battery[\"']?[:\\s=]+\\d+%?"), // Battery level leak
            Regex("(?i)[\"']?timestamp[\"']?[:\\s=]+[\"']?\\d+"), // Timestamp leak
            Regex("(?i)[\"']?session[_-]?id[\"']?[:\\s=]+[\"']?[a-f0-9-]+") // Session ID leak
        )

        /**
         * Throws on the first pattern that matches, in list order, so a full date-time is reported
         * as the date pattern.
         */
        fun validateNoDynamicLeaks(content: String) {
            for (pattern in DYNAMIC_LEAK_PATTERNS) {
                if (pattern.containsMatchIn(content)) {
                    throw IllegalArgumentException(
                        "StaticPrefixBlock validation failed: dynamic variable pattern '${pattern.pattern}' detected in static prefix!"
                    )
                }
            }
        }
    }
}
