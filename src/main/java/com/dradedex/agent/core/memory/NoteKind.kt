package com.dradedex.agent.core.memory

/**
 * Outcome of applying one note from the extraction LLM.
 *
 * [pending]: the note was queued for user confirmation.
 */
enum class NoteKind { added, updated, forgot, pending }
