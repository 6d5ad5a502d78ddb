/*
 * Holds encoded screenshot bytes with redaction regions and categories; the generated equals
 * compares the byte array by reference.
 */
package com.dradedex.agent.privacy

import com.dradedex.agent.core.security.RedactionRegion
import com.dradedex.agent.core.security.SensitiveCategory

data class EncodedRedactedScreenshot(
    val bytes: ByteArray,
    val regions: List<RedactionRegion>,
    val redactedCategories: Set<SensitiveCategory>,
    val wasRedacted: Boolean,
)
