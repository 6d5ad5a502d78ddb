/*
 * Saves one memory about the user after checking it against what the user actually said, then
 * reports the stored item's id, kind and status. The checks run in a fixed order: the quote must
 * be in the utterance ledger, then the content and each keyword are checked against that quote,
 * and only then is memory.add called. Nothing is stored unless every check passes. Known rejection
 * codes from the memory store become an ArgError or a fail result, and any other failure is
 * rethrown.
 */
package com.dradedex.agent.core.general

import com.dradedex.agent.core.memory.Change
import com.dradedex.agent.core.memory.MemoryKind
import com.dradedex.agent.core.memory.MemoryRejected
import com.dradedex.agent.core.memory.MemorySource
import com.dradedex.agent.core.prompt.Feedback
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

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put

/**
 * Saves a fact, preference or procedure about the user, checked against the config's
 * [com.dradedex.agent.core.memory.UserUtterances]: the quote must be something the user said, and
 * every specific in the content and keywords must be supported by it.
 */
object MemorySave : AgentTool {
  override val verb = Verb.MemorySave
  override val risk = Risk.Read

  override val def =
    ToolDef(
      name = "memory_save",
      description = Prompts.tool("memory_save"),
      properties =
        mapOf(
          "kind" to
            str(
              "fact = about the user, preference = what the user likes, procedure = how the " +
                "user wants a kind of task done.",
              listOf("fact", "preference", "procedure"),
            ),
          "content" to str("One sentence in the third person, at most 200 characters, e.g. 用户点外卖不要香菜."),
          "quote" to str("The user's exact words this is based on."),
          "keywords" to
            JsonObject(
              mapOf(
                "type" to JsonPrimitive("array"),
                "description" to JsonPrimitive("Optional, up to 8 search words incl. synonyms."),
                "items" to JsonObject(mapOf("type" to JsonPrimitive("string"))),
              )
            ),
        ),
      required = listOf("kind", "content", "quote"),
    )

  override fun available(ctx: ToolContext) = memoryOn(ctx)

  override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
    val kindName = a.str("kind")!!
    // The match is exact and case-sensitive on the entry name, so any other spelling raises
    // ArgError.
    val kind =
      MemoryKind.entries.firstOrNull { it.name == kindName }
        ?: throw ArgError("kind", "must be fact, preference or procedure")
    val content = a.str("content", max = 200)!!
    val quote = a.str("quote", max = 1000)!!
    // A missing keywords list becomes empty, so the loop below then checks only the content.
    val keywords = a.strList("keywords", 0, 8, 30) ?: emptyList()
    val ledger = ctx.config.utterances!!
    // The quote is checked first because the specifics checks below measure each field against
    // this quote.
    if (!ledger.contains(quote))
      return fail("quote_not_from_user", Feedback.get("memory.quote_not_from_user"), false)
    // The first field with any unsupported specific ends the call; content plus 3 keywords means
    // up to 4 checks.
    for (field in listOf(content) + keywords)
      if (ledger.unsupportedSpecifics(field, quote).isNotEmpty())
        return fail("content_not_from_user", Feedback.get("memory.content_not_from_user"), false)
    val memory = ctx.config.memory!!
    // The source stores the trimmed quote, the conversation id, the memory clock's time and the
    // run origin's name, which is null when there is no run spec or provenance.
    val change =
      memory
        .add(
          kind,
          content,
          keywords,
          MemorySource(
            "user_said",
            quote.trim(),
            ctx.config.conversationId,
            memory.clock(),
            ctx.config.runSpec?.provenance?.origin?.name,
          ),
        )
        .onSuccess { (it as? Change.Added)?.let(ctx::noteSaved) }
        .getOrElse {
          // Only MemoryRejected codes are mapped: too_long becomes an argument error on content,
          // three other codes become fail results, and any other code or exception is rethrown.
          when ((it as? MemoryRejected)?.code) {
            "too_long" -> throw ArgError("content", "must be 1-200 characters")
            "unavailable" -> return fail("memory_unavailable", Feedback.get("memory.unavailable"), false)
            "sensitive" -> return fail("sensitive", Feedback.get("memory.sensitive"), false)
            "memory_full" -> return fail("memory_full", Feedback.get("memory.full"), false)
            else -> throw it
          }
        }
    // Added results were already passed to ctx.noteSaved in onSuccess; here the item supplies the
    // reply.
    val saved = (change as Change.Added).item
    return ok {
      put("id", saved.id)
      put("kind", saved.kind.name)
      put("status", saved.status.name)
    }
  }
}
