/*
 * Before context compaction, this hook scans the messages about to be dropped for lasting user
 * facts and writes them to an optional memory store and an optional temporal fact graph.
 * extractDurableFacts collects text from user messages and from tool results, splits it into
 * clauses, and passes each clause to classifyClause. classifyClause tries regex rules in a fixed
 * order: address, then avoidance, then an explicit-remember or preference signal. onPreCompact
 * drops sensitive, empty, oversized and already-stored candidates, persists the rest, and reports
 * what was saved to onFlushed. flushedQuotes lives for the whole instance, so a clause is
 * classified at most once across all calls.
 */
package com.dradedex.agent.core.memory

import com.dradedex.agent.core.agent.ContextBuilder
import com.dradedex.agent.core.model.Author
import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.model.Role
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 基于本地长期记忆库的压缩前 flush hook。
 *
 * 写入时间取自记忆库的时钟，没有记忆库时使用系统时间。
 */
class StoreBackedMemoryFlushHook(
    private val memoryStore: MemoryStore? = null,
    private val factGraph: TemporalFactGraph? = null,
    private val conversationId: String? = null,
    private val onFlushed: ((List<FlushedFact>) -> Unit)? = null,
) : MemoryFlushHook {

    // 本实例已处理过的分句，避免重复处理。
    private val flushedQuotes = HashSet<String>()

    override fun onPreCompact(request: PreCompactFlushRequest) {
        // An empty batch returns before any clause is marked in flushedQuotes.
        if (request.aboutToCompact.isEmpty()) return
        val facts = extractDurableFacts(request.aboutToCompact)
        if (facts.isEmpty()) return

        val persisted = mutableListOf<FlushedFact>()
        // One timestamp is shared by every write in this batch, both memory items and graph facts.
        val nowMillis = memoryStore?.clock?.invoke() ?: System.currentTimeMillis()
        // 已有记忆项 normalize 后的文本，用于跳过重复内容。
        val existingNormalized = memoryStore?.items?.value
            ?.map { it.content.normalize() }
            ?.toHashSet()
            ?: HashSet<String>()
        // existingNormalized is taken once before this loop; entries saved during the loop are
        // added to it as well.
        facts.forEach { fact ->
            if (SensitiveFilter.hit(fact.content) != null) return@forEach
            if (SensitiveFilter.hit(fact.quote) != null) return@forEach
            val normalized = fact.content.normalize()
            // The 200 limit applies to the normalized text, after whitespace runs are collapsed
            // and the text is lowercased.
            if (normalized.isEmpty() || normalized.length > 200) return@forEach

            // A successful add puts the normalized text into the set, so an identical fact later
            // in the same batch is skipped. A failed add leaves the set unchanged.
            val savedMemory = if (memoryStore != null && normalized !in existingNormalized) {
                memoryStore.add(
                    kind = fact.kind,
                    content = fact.content,
                    keywords = fact.keywords,
                    source = MemorySource(
                        type = "user_said",
                        quote = fact.quote,
                        conversationId = conversationId,
                        atMs = nowMillis,
                    ),
                ).isSuccess.also { if (it) existingNormalized.add(normalized) }
            } else false

            // The graph write is tried whatever the memory store returned. runCatching turns any
            // thrown exception into false.
            val savedFact = factGraph?.let { graph ->
                val triple = fact.triple
                if (triple != null) {
                    runCatching {
                        graph.assertFact(
                            subject = triple.first,
                            relation = triple.second,
                            objectValue = triple.third,
                            validFrom = nowMillis,
                            source = "pre_compaction_flush",
                        )
                    }.isSuccess
                } else false
            } ?: false

            // If neither backend is configured, every fact that passed the filters counts as
            // persisted, so onFlushed still receives the candidates.
            if (savedMemory || savedFact || (memoryStore == null && factGraph == null)) {
                persisted.add(fact)
            }
        }
        if (persisted.isNotEmpty()) onFlushed?.invoke(persisted)
    }

    /** 从一批历史消息中提取可入库的耐久事实候选。 */
    internal fun extractDurableFacts(messages: List<Message>): List<FlushedFact> {
        val rawSources = mutableListOf<String>()
        messages.forEach { message ->
            if (message.author == Author.User && ContextBuilder.kindOf(message) == null) {
                val text = message.parts.filterIsInstance<Part.Text>().joinToString("\n") { it.text }.trim()
                if (text.isNotEmpty()) rawSources += text
            }
            // Tool messages add the answer and note strings from their JSON results.
            if (message.role == Role.Tool) {
                message.parts.filterIsInstance<Part.ToolResult>().forEach { result ->
                    extractUserAnswerFromToolResult(result.content)?.let { rawSources += it }
                }
            }
        }

        val facts = mutableListOf<FlushedFact>()
        rawSources.forEach { sourceText ->
            val clauses = sourceText.split(SENTENCE_SPLIT).mapNotNull { it.trim().takeIf { seg -> seg.length in 3..200 } }
            clauses.forEach { clause ->
                if (flushedQuotes.add(clause)) {
                    classifyClause(clause)?.let { facts += it }
                }
            }
        }
        return facts
    }

    private fun extractUserAnswerFromToolResult(jsonStr: String): String? {
        val root = try {
            Json.parseToJsonElement(jsonStr) as? JsonObject
        } catch (e: Exception) {
            // Unparseable JSON and JSON that is not an object both give null.
            null
        } ?: return null
        val answer = (root["answer"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull?.trim()
        val note = (root["note"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull?.trim()
        // Joining with "。" makes the later SENTENCE_SPLIT treat the answer and the note as
        // separate clauses. For example, "不吃辣" and "住在X" become "不吃辣。住在X".
        val combined = listOfNotNull(answer, note).filter { it.isNotBlank() }.joinToString("。")
        return combined.ifBlank { null }
    }

    private fun classifyClause(clause: String): FlushedFact? {
        // The one-off prefix is only checked at the start of the clause. "这次不要葱" is dropped, but
        // "这次记住以后都不要葱" continues because an explicit-remember cue is present.
        if (ONE_OFF_PREFIX.containsMatchIn(clause) && !EXPLICIT_REMEMBER.containsMatchIn(clause)) return null

        // An address cue preceded by "不要" or "别" (e.g. "不要送到X") is not stored as an address.
        // "收货地址改为 北京路12号" yields "北京路12号".
        ADDRESS_REGEX.find(clause)?.takeUnless { m ->
            clause.substring(0, m.range.first).trimEnd().let { it.endsWith("不要") || it.endsWith("别") }
        }?.let { match ->
            val address = match.groupValues.getOrNull(1)?.trim().orEmpty()
            // Trimming the captured group can leave fewer than the 2 characters the regex
            // required.
            if (address.length >= 2) {
                return FlushedFact(
                    kind = MemoryKind.fact,
                    content = "用户的常用地址是 $address",
                    keywords = listOf("地址", address.take(12)),
                    quote = clause,
                    triple = Triple("用户", "常用地址", address),
                )
            }
        }

        // "我不吃香菜" captures "香菜" and produces "用户偏好不要香菜" with the triple (用户, 忌口偏好, 不要香菜).
        AVOID_REGEX.find(clause)?.let { match ->
            val subject = match.groupValues.getOrNull(1)?.trim().orEmpty()
            if (subject.isNotEmpty() && subject.length <= 20) {
                return FlushedFact(
                    kind = MemoryKind.preference,
                    content = "用户偏好不要$subject",
                    keywords = listOf("偏好", "忌口", subject),
                    quote = clause,
                    triple = Triple("用户", "忌口偏好", "不要$subject"),
                )
            }
        }

        if (EXPLICIT_REMEMBER.containsMatchIn(clause) || PREFERENCE_SIGNAL.containsMatchIn(clause)) {
            // When a clause has both signals, the preference signal decides the kind.
            val kind = if (PREFERENCE_SIGNAL.containsMatchIn(clause)) MemoryKind.preference else MemoryKind.fact
            // The keywords are the first four distinct terms of the clause.
            val keywords = Tokenize.terms(clause).distinct().take(4)
            return FlushedFact(kind = kind, content = clause.take(200), keywords = keywords, quote = clause)
        }
        return null
    }

    /**
     * This is the key for duplicate checks only. The stored content keeps its original form.
     */
    private fun String.normalize(): String = trim().replace(WHITESPACE, " ").lowercase()

    private companion object {
        val WHITESPACE = Regex("\\s+")
        val SENTENCE_SPLIT = Regex("[。！？!?\n;；]+")
        val ONE_OFF_PREFIX = Regex("^(这次|这一次|今天先|临时|just this time)", RegexOption.IGNORE_CASE)
        val EXPLICIT_REMEMBER = Regex("(记住|请记下|帮我记|以后都|今后都|默认|一直用|remember that|always use)", RegexOption.IGNORE_CASE)
        val PREFERENCE_SIGNAL = Regex("(喜欢|不喜欢|偏好|习惯|忌口|不要放|少放|多放|prefer|dislike)", RegexOption.IGNORE_CASE)
        // The captured address may contain inner spaces and is 2 to 40 characters long before
        // trimming.
        val ADDRESS_REGEX = Regex("(?:住在|家在|收货地址(?:是|改为|改成|设为)?|寄到|送到)[:：\\s]*([\\u4e00-\\u9fa5A-Za-z0-9\\-\\s]{2,40})")
        val AVOID_REGEX = Regex("(?:不要|别放|忌口|不吃)([\\u4e00-\\u9fa5A-Za-z0-9]{1,16})")
    }
}
