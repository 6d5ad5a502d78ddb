package com.dradedex.agent.core.skills

import kotlinx.serialization.Serializable

/** Where a personal skill stands: on trial until it has proved itself, or set aside. */
@Suppress("EnumEntryName")
@Serializable
enum class SkillStatus { trial, active, suspended }

/** A skill the user taught (or approved): its markdown with front matter, and its record. */
@Serializable
data class PersonalSkill(
    val name: String,
    val markdown: String,
    val status: SkillStatus,
    /** The run it was learned from, if any. */
    val learnedFrom: String?,
    /** When a run last followed it to success. */
    val lastProvedAt: Long?,
    val createdAt: Long,
    /** Steps removed from it that must not come back. */
    val tombstoned: List<String>,
    /** "user" or "learned". */
    val source: String,
    /** Problems found when it was last checked. */
    val problems: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
) {
    /** The status a suspended skill returns to: active once it has proved itself, else trial. */
    fun restoredStatus(): SkillStatus = if (lastProvedAt != null) SkillStatus.active else SkillStatus.trial
}

/** A learned skill waiting for the user's approval. */
@Serializable
data class SkillDraft(
    val id: String,
    val name: String,
    val markdown: String,
    val createdAt: Long,
)

/** An earlier text of a skill, kept so it can be restored. */
@Serializable
data class SkillRevision(
    val id: String,
    val name: String,
    val markdown: String,
    val savedAt: Long,
)

/** What a run noted about skills: the [text] shown, and the draft or suspended skill it concerns. */
@Serializable
data class SkillNote(
    val text: String,
    val draftId: String?,
    val suspended: String?,
)
