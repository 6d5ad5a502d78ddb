package com.dradedex.agent.core.knowledge

/** Where app knowledge stands: a learned draft, on trial after approval, or verified by a run. */
enum class AppKnowledgeStage { Draft, Trial, Verified }

/** One app's knowledge text: [id], the app's package, its stage; [revision] when it rewrites existing knowledge. */
data class AppKnowledgeEntry(
    val id: String,
    val app: String,
    val markdown: String,
    val stage: AppKnowledgeStage,
    val revision: Boolean = false,
)

/** Learned app knowledge waiting for the user's approval. */
interface AppKnowledgeDraftStore {
    /** Every entry: the drafts and the approved knowledge. */
    fun entries(): List<AppKnowledgeEntry>

    /** Makes the draft [id] the app's knowledge (on trial). */
    fun approve(id: String): Boolean

    /** Drops the draft [id]. */
    fun reject(id: String)
}
