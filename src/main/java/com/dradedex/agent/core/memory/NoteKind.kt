package com.dradedex.agent.core.memory

/**
 * Outcome of applying one note from the extraction LLM.
 *
 * [pending]: the note was queued for user confirmation.
 */
internal enum class NoteKind { added, updated, forgot, pending }
