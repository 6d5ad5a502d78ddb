package com.dradedex.agent.ui

import com.dradedex.agent.core.knowledge.AppKnowledgeDraftStore
import com.dradedex.agent.core.knowledge.AppKnowledgeStage
import com.dradedex.agent.core.knowledge.FrontMatter
import com.dradedex.agent.core.skills.PersonalSkill
import com.dradedex.agent.core.skills.PersonalSkills
import com.dradedex.agent.core.skills.SkillStatus
import com.dradedex.agent.skills.PersonalSkillFiles

/** One app's knowledge as the skills section shows it; [revision] when a draft rewrites knowledge the app already has. */
data class AppKnowledgeRow(
    val id: String,
    val name: String,
    val markdown: String,
    val stage: AppKnowledgeStage,
    val revision: Boolean = false,
    val replaced: Boolean = false,
    val changedLines: List<String> = emptyList(),
)

/** The skills part of the memory page: drafts waiting for approval, installed skills and app knowledge. */
data class SkillsUi(
    val drafts: List<SkillRow> = emptyList(),
    val installed: List<SkillRow> = emptyList(),
    val appKnowledge: List<AppKnowledgeRow> = emptyList(),
) {
    companion object {
        fun of(skills: PersonalSkills, appDrafts: AppKnowledgeDraftStore?): SkillsUi {
            val installed = (skills as? PersonalSkillFiles)?.all().orEmpty()
            val drafts = skills.pending().map { d ->
                // A draft for a skill that exists shows the lines it changes.
                row(d.id, d.name, d.markdown).copy(
                    changedLines = skills.get(d.name)?.let { changedLines(it.markdown, d.markdown) }.orEmpty(),
                )
            }
            val entries = appDrafts?.entries().orEmpty()
            val knowledge = entries.map { e ->
                val current = entries.firstOrNull { it.app == e.app && it.stage != AppKnowledgeStage.Draft }
                AppKnowledgeRow(
                    id = e.id, name = e.app, markdown = e.markdown, stage = e.stage, revision = e.revision,
                    changedLines = if (e.stage == AppKnowledgeStage.Draft && current != null)
                        changedLines(current.markdown, e.markdown) else emptyList(),
                )
            }
            return SkillsUi(drafts, installed.map { installedRow(skills, it) }, knowledge)
        }

        private fun installedRow(skills: PersonalSkills, s: PersonalSkill) = row(s.name, s.name, s.markdown).copy(
            suspended = s.status == SkillStatus.suspended,
            trial = s.status == SkillStatus.trial,
            canRestore = skills.revisions(s.name).isNotEmpty(),
            userCreated = s.source == "user",
        )

        private fun row(id: String, name: String, markdown: String): SkillRow {
            val fields = FrontMatter.parse(markdown).first
            return SkillRow(
                id = id, name = name,
                display = (fields["display"] as? String)?.takeIf { it.isNotBlank() } ?: name,
                description = fields["description"] as? String ?: "",
                markdown = markdown,
            )
        }

        /** Lines of [new] that [old] lacks ("+ ") and lines of [old] that [new] dropped ("- "), blank lines left out. */
        fun changedLines(old: String, new: String): List<String> {
            val before = old.lines().filter { it.isNotBlank() }
            val after = new.lines().filter { it.isNotBlank() }
            return before.filter { it !in after }.map { "- $it" } + after.filter { it !in before }.map { "+ $it" }
        }
    }
}
