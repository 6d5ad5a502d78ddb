package com.dradedex.agent.core.skills

import com.dradedex.agent.core.knowledge.FrontMatter
import java.security.MessageDigest

/** The user's personal skills, their drafts waiting for approval and their earlier texts. */
interface PersonalSkills {
    fun get(name: String): PersonalSkill?
    /** Saves [skill] under its name, keeping the text it replaces as a revision. */
    fun put(skill: PersonalSkill)
    fun remove(name: String)
    /** Drafts waiting for approval, oldest first. */
    fun pending(): List<SkillDraft>
    /** Turns the draft into a skill, with [edited] in place of its text when given; null when the draft is gone. */
    fun approve(draftId: String, edited: String?): PersonalSkill?
    fun reject(draftId: String)
    /** Earlier texts of [name], newest first. */
    fun revisions(name: String): List<SkillRevision>
    /** Puts the revision [revisionId] back in place; false when it is gone. */
    fun restore(revisionId: String): Boolean

    companion object {
        /** A short fingerprint of a skill's text; a change of text changes it. */
        fun version(markdown: String): String =
            MessageDigest.getInstance("SHA-256").digest(markdown.toByteArray())
                .take(6).joinToString("") { "%02x".format(it) }

        fun withField(markdown: String, key: String, value: String): String = FrontMatter.withField(markdown, key, value)

        fun withoutField(markdown: String, key: String): String = FrontMatter.withoutField(markdown, key)
    }
}
