/*
 * Pairs an optional place with integer screenshot entries and item strings, with items defaulting
 * to empty.
 */
package com.dradedex.agent.ui

data class EvidenceSource(val place: String?, val screenshots: List<Int>, val items: List<String> = emptyList())
