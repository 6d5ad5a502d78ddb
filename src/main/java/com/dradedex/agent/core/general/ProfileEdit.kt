/*
 * Implements a profile-editing tool in which a change must be justified by the user's own words
 * from this run. execute first checks the quote against the run's utterances and then validates
 * the op-specific arguments. It rejects new text with specifics the quote does not support, and
 * only then calls the profile's replace, add or delete. An Applied result reports success that
 * takes effect on the next run; a Rejected result fails with its code and lists the existing
 * entries.
 */
package com.dradedex.agent.core.general

import com.dradedex.agent.core.memory.ProfileChange
import com.dradedex.agent.core.prompt.Prompts
import com.dradedex.agent.core.tool.AgentTool
import com.dradedex.agent.core.tool.ArgError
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

/**
 * One profile edit, backed by an exact quote of the user's words from this run.
 */
object ProfileEdit : AgentTool {
    override val verb: Verb = Verb.ProfileEdit
    override val risk: Risk = Risk.Read
    /**
     * Both stores must exist, because execute later dereferences profile and utterances with !!.
     */
    override fun available(ctx: ToolContext) = ctx.config.profile != null && ctx.config.utterances != null

    override val def: ToolDef = ToolDef(
        name = "profile_edit",
        description = Prompts.tool("profile_edit"),
        properties = mapOf(
            "op" to str("add, replace, or delete", listOf("add", "replace", "delete")),
            "text" to str("For add: one sentence. For replace: new text for the matched segment."),
            "match" to str("For replace or delete: unique exact segment of an existing profile sentence."),
            "quote" to str("User's exact words in this run supporting this change."),
        ),
        required = listOf("op", "quote"),
    )

    override suspend fun execute(args: Args, ctx: ToolContext): ToolExecution {
        val op = args.str("op")!!
        val quote = args.str("quote", max = 1000)!!
        val utterances = ctx.config.utterances!!
        // This check runs before any other argument check, so a bad quote fails even when text or
        // match is missing; the failure is returned, not thrown.
        if (!utterances.contains(quote)) return fail("quote_not_from_user", "The quote must be exact user words from this run.")
        val text = args.str("text", max = 160)
        val match = args.str("match", max = 160)
        // Arguments that only some ops require throw ArgError instead of returning fail; for
        // example, op=delete without match throws at the next line.
        if (op in setOf("add", "replace") && text == null) throw ArgError("text", "required")
        if (op in setOf("replace", "delete") && match == null) throw ArgError("match", "required")
        // The check runs only when text is present, so a delete without text skips it; any
        // unsupported specific rejects the edit.
        if (text != null && utterances.unsupportedSpecifics(text, quote).isNotEmpty()) {
            return fail("content_not_from_user", "The new profile text must be supported by the user's words.")
        }
        val profile = ctx.config.profile!!
        // An unknown op reaches the else branch and throws only after the quote check has passed.
        return when (val result = when (op) {
            "replace" -> profile.replace(match!!, text!!)
            "add" -> profile.add(text!!)
            "delete" -> profile.delete(match!!)
            else -> throw ArgError("op", "must be add, replace or delete")
        }) {
            is ProfileChange.Applied -> ok {
                put("applied", true)
                // id is omitted when the Applied result carries no entry.
                result.entry?.let { put("id", it.id) }
                // The change is reported as taking effect on the next run, not the current one.
                put("effective", "next_run")
            }
            is ProfileChange.Rejected -> fail(
                result.code,
                "Profile change rejected. Existing entries: ${result.existing.joinToString(" | ") { it.text }}",
            )
        }
    }
}
