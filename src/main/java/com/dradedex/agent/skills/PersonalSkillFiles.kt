package com.dradedex.agent.skills

import com.dradedex.agent.core.skills.PersonalSkill
import com.dradedex.agent.core.skills.PersonalSkills
import com.dradedex.agent.core.skills.SkillDraft
import com.dradedex.agent.core.skills.SkillRevision
import java.io.File
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * The user's personal skills kept as JSON files under `skills/` of [filesDir]: the skills, the
 * drafts waiting for approval and the earlier texts of each skill. Every change rewrites its file
 * whole (written to a temporary file, then renamed).
 */
class PersonalSkillFiles(filesDir: File, private val clock: () -> Long = System::currentTimeMillis) : PersonalSkills {
    private val dir = File(filesDir, "skills")
    private val skillsFile = File(dir, "skills.json")
    private val draftsFile = File(dir, "drafts.json")
    private val revisionsFile = File(dir, "revisions.json")

    @Synchronized override fun get(name: String): PersonalSkill? = skills().find { it.name == name }

    @Synchronized fun all(): List<PersonalSkill> = skills()

    @Synchronized override fun put(skill: PersonalSkill) {
        val all = skills()
        all.find { it.name == skill.name }?.takeIf { it.markdown != skill.markdown }?.let { old ->
            write(revisionsFile, REVISIONS, revisions() + SkillRevision(UUID.randomUUID().toString(), old.name, old.markdown, clock()))
        }
        write(skillsFile, SKILLS, all.filterNot { it.name == skill.name } + skill)
    }

    /** Rewrites the skill [name] through [change]; false when there is none. */
    @Synchronized fun update(name: String, change: (PersonalSkill) -> PersonalSkill): Boolean {
        val old = get(name) ?: return false
        put(change(old))
        return true
    }

    @Synchronized override fun remove(name: String) {
        write(skillsFile, SKILLS, skills().filterNot { it.name == name })
    }

    @Synchronized override fun pending(): List<SkillDraft> = read(draftsFile, DRAFTS).sortedBy { it.createdAt }

    /** Keeps a learned skill as a draft for the user's approval. */
    @Synchronized fun draft(name: String, markdown: String): SkillDraft =
        SkillDraft(UUID.randomUUID().toString(), name, markdown, clock()).also {
            write(draftsFile, DRAFTS, read(draftsFile, DRAFTS) + it)
        }

    @Synchronized override fun approve(draftId: String, edited: String?): PersonalSkill? {
        val drafts = read(draftsFile, DRAFTS)
        val d = drafts.find { it.id == draftId } ?: return null
        write(draftsFile, DRAFTS, drafts - d)
        val skill = PersonalSkill(
            name = d.name, markdown = edited ?: d.markdown, status = com.dradedex.agent.core.skills.SkillStatus.trial,
            learnedFrom = null, lastProvedAt = null, createdAt = clock(), tombstoned = emptyList(), source = "learned",
        )
        put(skill)
        return skill
    }

    @Synchronized override fun reject(draftId: String) {
        write(draftsFile, DRAFTS, read(draftsFile, DRAFTS).filterNot { it.id == draftId })
    }

    @Synchronized override fun revisions(name: String): List<SkillRevision> =
        revisions().filter { it.name == name }.sortedByDescending { it.savedAt }

    @Synchronized override fun restore(revisionId: String): Boolean {
        val r = revisions().find { it.id == revisionId } ?: return false
        val current = get(r.name)
        put(
            current?.copy(markdown = r.markdown) ?: PersonalSkill(
                r.name, r.markdown, com.dradedex.agent.core.skills.SkillStatus.trial, null, null, clock(), emptyList(), "user",
            ),
        )
        return true
    }

    private fun skills() = read(skillsFile, SKILLS)
    private fun revisions() = read(revisionsFile, REVISIONS)

    private fun <T> read(f: File, s: KSerializer<List<T>>): List<T> =
        if (!f.isFile) emptyList() else runCatching { JSON.decodeFromString(s, f.readText()) }.getOrDefault(emptyList())

    private fun <T> write(f: File, s: KSerializer<List<T>>, value: List<T>) {
        dir.mkdirs()
        val tmp = File(dir, f.name + ".tmp")
        tmp.writeText(JSON.encodeToString(s, value))
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }

    private companion object {
        val JSON = Json { ignoreUnknownKeys = true }
        val SKILLS = ListSerializer(PersonalSkill.serializer())
        val DRAFTS = ListSerializer(SkillDraft.serializer())
        val REVISIONS = ListSerializer(SkillRevision.serializer())
    }
}
