/*
 * Holds per-kind entry counts and skipped names; skippedTotal defaults to the list's size.
 */
package com.dradedex.agent.core.cap.sandbox

data class ExtractReport(
    val files: Int,
    val dirs: Int,
    val symlinks: Int,
    val hardlinksCopied: Int,
    val skipped: List<String>,
    val skippedTotal: Int = skipped.size,
)
