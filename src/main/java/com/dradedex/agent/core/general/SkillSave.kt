/*
 * Saves a skill document that the model writes at the user's request into the personal skill
 * store. Each check returns a failure as soon as it fails: the quote must appear among the user's
 * utterances, the text must pass the sensitive filter, and the normalised text must pass the
 * drafter's validation. The name must not clash with a built-in skill or a pending draft, and
 * overwriting needs the version last read. Only then is the skill written with trial status and
 * read back, and the result reports created or updated plus the new version.
 */
package com.dradedex.agent.core.general

import com.dradedex.agent.core.knowledge.FrontMatter
import com.dradedex.agent.core.memory.SensitiveFilter
import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.skills.PersonalSkill
import com.dradedex.agent.core.skills.PersonalSkills
import com.dradedex.agent.core.skills.SkillDrafter
import com.dradedex.agent.core.skills.SkillStatus
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.fail
import com.dradedex.agent.core.tool.ok
import com.dradedex.agent.core.tool.str
import kotlinx.serialization.json.put

// skill_save：把用户要求的做法保存成本人的技能。
// 文本先过校验再写入，写入后状态为 trial，并回读核验。
object SkillSave : AgentTool {
    override val verb = Verb.SkillSave
    override val label = "保存技能"
    override val risk = Risk.Read

    override val def = ToolDef(
        name = "skill_save",
        description = Prompts.tool("skill_save"),
        parameters = mapOf(
            "markdown" to str("The whole skill document: front matter (name, display, description, aliases) and the five sections, at most 4000 characters."),
            "quote" to str("The user's exact words from this task asking for this skill to be created or changed."),
            "version" to str("Only when changing an existing personal skill: the version skill_read returned for it."),
        ),
        required = listOf("markdown", "quote"),
    )

    /**
     * The tool is offered only when the personal store, the skill catalogue and the user
     * utterances are all configured, which is what lets execute dereference them with !! below.
     */
    override fun available(ctx: ToolContext): Boolean =
        ctx.config.personalSkills != null && ctx.config.skills != null && ctx.config.utterances != null

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // markdown and quote are in the required list; the 8000 cap here is looser than the
        // 4000-character limit that validation reports as too_long.
        val markdown = a.str("markdown", max = 8000)!!
        val quote = a.str("quote", max = 1000)!!
        // A blank version trims to an empty string, not null, so against an existing skill it
        // counts as a claimed version and goes to the version comparison.
        val claimedVersion = a.str("version", max = 64)?.trim()
        val store = ctx.config.personalSkills!!
        val builtIn = ctx.config.skills!!
        val utterances = ctx.config.utterances!!

        // 1) 引文必须出自用户本人的发言。
        if (!utterances.contains(quote)) {
            return fail("quote_not_from_user", Feedback.get("skill.quote_not_from_user"))
        }

        // 2) 含敏感内容的文本不保存。
        if (SensitiveFilter.hit(markdown) != null) {
            return fail("sensitive", Feedback.get("skill.sensitive"), retryable = false)
        }

        // 3) 去掉代码围栏、统一换行，清掉 updates / learned_from 字段，并标记来源为用户，再做校验。
        var text = SkillDrafter.stripFence(markdown).replace("\r\n", "\n")
        // Both fields are removed before source is set, so a user-saved document cannot bring in
        // its own update list or learned_from origin.
        for (key in listOf("updates", "learned_from")) text = PersonalSkills.withoutField(text, key)
        text = PersonalSkills.withField(text, "source", "user")

        // do_steps is accepted as a tool name in addition to the registered tool names.
        val knownTools = ctx.tools.names + "do_steps"
        val knownScripts = builtIn.runnableScripts()
        val problem = SkillDrafter.validate(
            text, knownTools, ctx.tools.nameOf(Verb.RunBundledScript), knownScripts)
        if (problem != null) return fail(problem, problemText(problem))
        // The name is read from the front matter of the normalised text only after validation has
        // returned no problem.
        val name = FrontMatter.parse(text).first["name"] as String

        // 4) 不能用内置技能的名字。
        if (builtIn.items.any { it.kind != "personal" && it.name == name }) {
            return fail("builtin_name", Feedback.format("skill.builtin_name", "name" to name))
        }

        // 5) 同名草稿待审时不保存；版本护栏：
        //    没给版本 ⇒ 只许新建；给了又跟存储里对不上 ⇒ 读过之后有人改过。
        for (waiting in store.pending()) {
            if (waiting.name == name) {
                return fail("draft_pending", Feedback.format("skill.draft_pending", "name" to name))
            }
        }
        // Example: skill x is stored at version v1. No version gives exists, v1 passes, and v0
        // gives changed_since_read. A new name skips this guard whatever version is passed.
        val current = store.get(name)
        if (current != null) {
            val currentVersion = PersonalSkills.version(current.markdown)
            if (claimedVersion == null) {
                return fail("exists", Feedback.format("skill.exists", "name" to name))
            }
            if (claimedVersion != currentVersion) {
                return fail("changed_since_read",
                    Feedback.format("skill.changed_since_read", "name" to name))
            }
        }

        // 6) 以 trial 状态写入；更新时保留原来的 learnedFrom 和创建时间。
        val saved = PersonalSkill(
            name = name,
            markdown = text,
            status = SkillStatus.trial,
            learnedFrom = current?.learnedFrom,
            lastProvedAt = null,
            createdAt = current?.createdAt ?: System.currentTimeMillis(),
            tombstoned = emptyList(),
            source = "user",
        )
        // Any exception from the store becomes a non-retryable save_failed result instead of
        // propagating.
        try { store.put(saved) } catch (e: Exception) {
            return fail("save_failed", Feedback.get("skill.save_failed"), retryable = false)
        }

        // 7) 回读核验：存储里的内容必须和刚写入的一致。
        val readBack = store.get(name)
        // The comparison is against the normalised text, not the raw markdown argument.
        if (readBack == null || readBack.markdown != text) {
            return fail("save_failed", Feedback.get("skill.save_failed"), retryable = false)
        }
        return ok {
            put("name", name)
            put("action", if (current != null) "updated" else "created")
            put("status", readBack.status.name)
            // The version is computed from the stored markdown, so the caller can pass it back
            // unchanged on the next edit.
            put("version", PersonalSkills.version(readBack.markdown))
            put("note", Feedback.get("skill.saved"))
        }
    }

    // 把校验错误码转成给模型看的说明。
    private fun problemText(problem: String): String = when (problem) {
        "missing_description" -> Feedback.get("skill.missing_description")
        "too_long" -> Feedback.format("skill.too_long", "max" to 4000)
        "invalid_name" -> Feedback.get("skill.invalid_name")
        "missing_section" -> Feedback.format("skill.missing_section",
            "sections" to SkillDrafter.SECTIONS.joinToString(", ") { "## $it" })
        "unknown_tool" -> Feedback.get("skill.unknown_tool")
        "unrunnable_script" -> Feedback.get("skill.unrunnable_script")
        else -> Feedback.get("skill.sensitive")
    }
}
