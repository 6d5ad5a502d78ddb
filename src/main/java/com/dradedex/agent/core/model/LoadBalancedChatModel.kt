package com.dradedex.agent.core.model

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

/**
 * 多个 [ChatModel]（通常是同一模型的多个 API key / provider）的负载均衡实现
 * （有序、带 cooldown 的故障转移），外加**首 token 竞速 + 慢响应对冲**。
 *
 * **选择策略：**
 *  - 按列表顺序挑第一个不在 cooldown 的模型优先用。
 *  - 429 → 看 retry-after / 默认 60s cooldown（clamp 在 1s–10min）；
 *    配额耗尽 → 5 min；401 → 长 cooldown（30 min）；
 *    5xx / 网络错 / 流中断 → 短 cooldown（30s）；
 *    其它错误直接抛出（不污染 cooldown）。
 *  - 全在 cooldown 时：抛最后一个错（没有则抛 RateLimited），由上层 / 用户决定。
 *
 * **对冲（hedging）：** 仅流式请求适用（纯 complete 路径不对冲）：主模型在对冲延迟内没吐出
 * 首 token 时，把本次请求再发给下一个健康模型，**先成功完成的赢**，输家被 cancel。
 * 输家的已生成 token 仍被服务方计费，所以对冲带：
 *
 *  - **自适应延迟**：用每个模型自己最近 ~32 次"首 token 延迟"的 P90 做对冲阈值（clamp 在
 *    [hedge.minDelayMs, hedge.maxDelayMs]），不够 [HedgePolicy.minSamples] 个样本时用种子延迟。
 *  - **预算门**：每次对冲消耗一个令牌，每次请求补一点点（默认 0.2 个）。默认上限 2 个 → 平均
 *    ≈ 每 5 次请求允许 1 次对冲。预算耗尽就退到单发。
 */
class LoadBalancedChatModel(
    val models: List<ChatModel>,
    private val cooldownMs: Long = 60_000L,
    private val hedge: HedgePolicy = HedgePolicy(),
    private val now: () -> Long = { System.currentTimeMillis() }, // 时钟可注入，给测试用
    private val onEvent: (String) -> Unit = {}, // 对冲决策打点
) : StreamingChatModel {

    /**
     * 对冲决策参数。
     *
     * @property enabled     总开关。关掉就只做顺序故障转移。
     * @property minDelayMs  自适应延迟下限。再快也不立刻对冲（避免把本就毫秒级的回复废掉）。
     * @property maxDelayMs  自适应延迟上限。
     * @property seedDelayMs 样本不够时的起始延迟。
     * @property budget      令牌上限——同一刻最多容纳多少次对冲（决定"现在能不能放第 N 次"的天花板）。
     * @property refillPerCall 每次请求补充多少令牌（≤ 1 = 平均比例限流）。
     * @property minSamples  启用自适应的最少样本数；不够就用 [seedDelayMs]。
     */
    data class HedgePolicy(
        val enabled: Boolean = true,
        val minDelayMs: Long = 3_000L,
        val maxDelayMs: Long = 30_000L,
        val seedDelayMs: Long = 15_000L,
        val budget: Double = 2.0,
        val refillPerCall: Double = 0.2,
        val minSamples: Int = 5,
    ) {
        init {
            // The clamp in hedgeDelayFor needs min ≤ max, and a negative budget or refill would
            // break the token count.
            require(minDelayMs <= maxDelayMs) { "minDelayMs 不能大于 maxDelayMs" }
            require(budget >= 0 && refillPerCall >= 0) { "预算不能为负" }
        }
    }

    // The reduce in capabilities and the index arrays depend on at least one model.
    init {
        require(models.isNotEmpty()) { "LoadBalancedChatModel requires at least one model" }
    }

    // 0 means available, since now() is never below it.
    private val cooldownUntil = LongArray(models.size) { 0L }

    // ---------- 首 token 延迟样本（每模型一份环形缓冲，避免无界增长） ----------
    private val firstTokenSamples: Array<ArrayDeque<Long>> =
        Array(models.size) { ArrayDeque<Long>() }
    // The bucket starts full, so the earliest requests can hedge right away.
    private var hedgeTokens: Double = hedge.budget

    // ---------- 对冲指标（Stats 上读） ----------
    private var hedges = 0
    private var backupWins = 0
    private var primaryWins = 0

    /** 子模型 capabilities 的合并：toolCalls 取交集、vision 取并集、contextTokens 取较小；
     *  promptCaching 不一致时退为 Implicit；compactionTriggerTokens 取第一个非空值。
     */
    override val capabilities: Capabilities
        get() = models.map { it.capabilities }.reduce { a, b ->
            a.copy(
                toolCalls = a.toolCalls && b.toolCalls,
                vision = a.vision || b.vision,
                contextTokens = minOf(a.contextTokens, b.contextTokens),
                promptCaching = if (a.promptCaching == b.promptCaching) a.promptCaching else PromptCaching.Implicit,
                compactionTriggerTokens =
                    a.compactionTriggerTokens
                        ?: b.compactionTriggerTokens,
            )
        }

    override val name: String get() = "LoadBalanced(${models.joinToString { it.name }})"

    /** 环形缓冲上限：只保留最近 N 个样本，足够算 P90，又不让 ArrayDeque 涨。 */
    private fun recordFirstToken(i: Int, ms: Long) {
        val q = firstTokenSamples[i]
        // At SAMPLE_CAP the oldest sample is dropped, so the P90 follows only the latest 32
        // first-token times.
        if (q.size >= SAMPLE_CAP) q.removeFirst()
        q.addLast(ms)
    }

    /** 当前模型的"对冲阈值"——首 token 延迟的 P90 → clamp。样本不够用种子。 */
    internal fun hedgeDelayFor(i: Int): Long {
        val q = firstTokenSamples[i]
        val raw =
            if (q.size >= hedge.minSamples) {
                val sorted = q.sorted()
                // P90：下标取 (n-1)*0.9 向下取整
                sorted[((sorted.size - 1) * 0.9).toInt()]
            } else {
                hedge.seedDelayMs
            }
        // Example with the defaults: a P90 of 1200ms becomes 3000ms, and a P90 of 45000ms becomes
        // 30000ms.
        return raw.coerceIn(hedge.minDelayMs, hedge.maxDelayMs)
    }

    /** 预算门：扣一个令牌若够用；返回 true 才允许这次对冲。 */
    private fun takeHedgeBudget(): Boolean {
        // With budget 0, tokens never reach 1, so hedging is cut off here directly.
        if (!hedge.enabled || hedge.budget <= 0.0) return false // 预算达 0 → 对冲实际不可用，避免白投一票
        if (hedgeTokens < 1.0) return false
        hedgeTokens -= 1.0
        return true
    }

    // ---------- cooldown / 选择 ----------

    /**
     * 顺序找第一个不处于 cooldown 的下标；全在 cooldown 返回 -1。
     *  [requireVision]=true 时跳过 `capabilities.vision=false` 的子模型；
     *  用于"请求含图片"路径，避免切换到纯文本模型。
     */
    internal fun selectIndex(nowMs: Long = now(), requireVision: Boolean = false): Int {
        for (i in models.indices) {
            if (requireVision && !models[i].capabilities.vision) continue
            if (nowMs >= cooldownUntil[i]) return i
        }
        return -1
    }

    /** 下一个仍健康（不在 cooldown）的下标；无 → -1。 [requireVision] 语义同 [selectIndex]。 */
    private fun nextHealthy(except: Int, requireVision: Boolean = false): Int {
        val nowMs = now()
        for (i in models.indices) {
            if (i == except) continue
            if (requireVision && !models[i].capabilities.vision) continue
            if (nowMs >= cooldownUntil[i]) return i
        }
        return -1
    }

    /** 最早解除 cooldown 的时刻距现在的毫秒数（兜底：没有正在 cooldown 的则返回 1000）。 [requireVision] 语义同 [selectIndex]。 */
    private fun earliestCooldownLeft(nowMs: Long, requireVision: Boolean = false): Long {
        var min = Long.MAX_VALUE
        for (i in models.indices) {
            if (requireVision && !models[i].capabilities.vision) continue
            val left = (cooldownUntil[i] - nowMs).coerceAtLeast(0)
            // Models with no cooldown have left = 0 and are skipped, so only real waits count
            // toward the minimum.
            if (left in 1..<min) min = left
        }
        return if (min == Long.MAX_VALUE) 1000L else min
    }

    /** 错误分类 → 这家该 cooldown 多久。null = 非池级错误，不落 cooldown，直接抛给调用方。 */
    private fun cooldownFor(e: Throwable): Long? =
        when (e) {
            is ModelError.RateLimited -> {
                val n = e.retryAfterMs ?: cooldownMs
                // Example: retryAfterMs = 0 becomes 1000ms, and 20 minutes becomes 10 minutes.
                // Without retry-after, cooldownMs is used.
                n.coerceIn(1_000L, 10 * 60_000L)
            }
            is ModelError.QuotaExceeded -> 5 * 60_000L
            is ModelError.Auth -> 30 * 60_000L
            is ModelError.Server -> if (e.status in 500..599) 30_000L else null
            is ModelError.Network, is ModelError.StreamCut -> 30_000L
            else -> null // 其它业务错：别污染整个池子
        }

    // ---------- 公共入口 ----------
    override suspend fun complete(system: String?, messages: List<Message>, tools: List<ToolSpec>): ModelReply =
        execute(system, messages, tools, stream = null)

    override suspend fun completeStreaming(
        system: String?,
        messages: List<Message>,
        tools: List<ToolSpec>,
        onText: (String) -> Unit,
    ): ModelReply = execute(system, messages, tools, stream = onText)

    private suspend fun execute(
        system: String?,
        messages: List<Message>,
        tools: List<ToolSpec>,
        stream: ((String) -> Unit)?,
    ): ModelReply = coroutineScope {
        // ── 视觉兼容性闸 ──
        // 请求含图片，但池内无任何 vision 模型 → 速失败而非"打到一个纯文本模型"。
        // 含图时按可用 vision 候选规模限制回退尝试，避免在多个文本模型上空转。
        val requireVision = messages.any { m -> m.parts.any { it is Part.Image } }
        // When images are present, this count is the ceiling for failed, so the request gives up
        // once every vision model has failed.
        val visionCandidates = if (requireVision) models.count { it.capabilities.vision } else models.size
        if (requireVision && visionCandidates == 0) {
            throw ModelError.ModelNotAvailable(
                name,
                "多模型池中无支持视觉(vision)的模型通道",
            )
        }
        // hedging 预算本次请求补充（封顶 budget）—— 补得太多等于没预算
        hedgeTokens = minOf(hedge.budget, hedgeTokens + hedge.refillPerCall)

        // ── 流式：每个 channel 经 StreamMux 转发 onText ──
        val mux = stream?.let { StreamMux(it) }

        val failed = HashSet<Int>() // 已经 cooldown 落账的下标，封顶使用
        var lastError: Throwable? = null

        /** 启动一个 child async 跑 [i] 的一次尝试；返回 Race 句柄。 */
        fun start(i: Int): Race {
            val launchedAt = now()
            val streamForChild = mux?.forChannel(i)
            // first 信号 + 首 token 延迟采样，只在该 child 首吐过 token 或成功完成时记
            lateinit var r: Race
            fun markFirst() {
                // onText and the success path can both call this; the check keeps the signal and
                // the sample to one per child.
                if (!r.first.isCompleted) {
                    r.first.complete(Unit)
                    // Samples are taken only for streaming calls. If a streaming request goes to a
                    // non-streaming model, the sample is its full response time.
                    if (stream != null) recordFirstToken(i, now() - launchedAt)
                }
            }
            val job = async {
                val result = runCatching { attempt(i, system, messages, tools, streamForChild, ::markFirst) }
                // 成功但未喊过 onText → 出结果时再补一次 first，避免 race 永远等不到首信号
                if (result.isSuccess) markFirst()
                r.done.complete(result)
            }
            // markFirst and the done completion read r, so this assignment has to happen before
            // the child body reaches them. The child is dispatched by async rather than run
            // inline, which gives that ordering.
            r = Race(i, job, launchedAt)
            return r
        }

        /**
         * 等 [winner] 完成：成功回 ModelReply；
         * 池级错误按 cooldown 落账并返回 null，让上层 while-loop 选下一个起跑；其它错误直接抛。
         * 上层要按 failed 计数全部失败才封顶，单端失败不能 break 整个循环。
         */
        suspend fun settleRace(winner: Race): ModelReply? {
            val w = winner.done.await()
            val winErr = w.exceptionOrNull()
            if (winErr == null) return w.getOrThrow() // 成功
            // runCatching also catches cancellation. Rethrowing it keeps a cancelled loser or
            // caller from being counted as a pool error and put into cooldown.
            if (winErr is CancellationException) throw winErr
            val wSlot = cooldownFor(winErr) ?: throw winErr // 非池级错误 → 直传
            cooldownUntil[winner.index] = now() + wSlot
            lastError = winErr
            failed.add(winner.index)
            return null
        }

        // ── 选主启动 ──
        while (true) {
            val primary = selectIndex(requireVision = requireVision)
            if (primary < 0) {
                // ── 全在 cooldown：抛最后一个错，没有则报限流并给出最早解除的等待时间 ──
                throw lastError
                    ?: ModelError.RateLimited(
                        retryAfterMs = earliestCooldownLeft(now(), requireVision).coerceAtLeast(1_000),
                    )
            }
            // hedge backup：流式 + 预算够 + 还有第二个健康的候选（视觉约束下也只取 vision 候选）。
            val secondary =
                if (stream != null) {
                    nextHealthy(primary, requireVision).let { if (it >= 0 && takeHedgeBudget()) it else -1 }
                } else {
                    -1
                }

            if (secondary < 0) {
                // 单发（无流式 / 预算耗尽 / 只剩一个候选）→ 顺序故障转移，失败给 cooldown 落账
                val single = settleRace(start(primary))
                if (single != null) return@coroutineScope single
                // failed holds distinct indices, and lastError is set whenever failed is
                // non-empty. Once every eligible candidate has failed in this request, the real
                // error is thrown instead of a generic RateLimited.
                if (failed.size >= visionCandidates) throw lastError!!
                continue
            }

            // 对冲：若 primary 在"对冲延迟"内首发，全程不见 backup；
            // 超时无首 → 启 backup，winner-takes-all（first-to-complete-ok）。
            // 结构：先 select(first|done, onTimeout) 看"是否真起 backup"，再单独处理。
            val delayMs = hedgeDelayFor(primary)
            val primaryRace = start(primary)
            val gotFirst =
                select<Boolean> {
                    primaryRace.first.onAwait { true }
                    primaryRace.done.onAwait { false }
                    onTimeout(delayMs) { false }
                }

            // The done clause and the timeout both yield false, so isCompleted tells "primary
            // already ended within the delay" apart from a real timeout. An ended request never
            // starts a backup.
            if (gotFirst || primaryRace.done.isCompleted) {
                // primary 在延迟内首吐过或已结束——不对冲，当单发处理；未用的令牌退回
                hedgeTokens = minOf(hedge.budget, hedgeTokens + 1.0)
                val single = settleRace(primaryRace)
                if (single != null) return@coroutineScope single
                if (failed.size >= visionCandidates) throw lastError!!
                continue
            }

            // 真起 backup
            hedges++
            val backupRace = start(secondary)
            onEvent(
                "hedge.start primary=$primary backup=$secondary delay=${delayMs}ms " +
                    "p90=${firstTokenSamples[primary].size}样本",
            )
            val raced = select<Race> {
            // biased: 同时 done 时 primary 先
                primaryRace.done.onAwait { primaryRace }
                backupRace.done.onAwait { backupRace }
            }
            val other = if (raced == primaryRace) backupRace else primaryRace
            val winOk = raced.done.await()
            if (winOk.isSuccess) {
                // 取消输家：其下注的 token 仍花钱（这是预算门存在的原因）
                other.job.cancel()
                recordHedgeOutcome(raced, primaryRace, primary, secondary)
                return@coroutineScope winOk.getOrThrow()
            }
            // If this is a non-pool error it is thrown here, which leaves coroutineScope and
            // cancels the other child still running.
            settleRace(raced) // winner 失败：cooldown 落账
            // The first side to finish failed, so the other side still gets its full chance rather
            // than being dropped.
            val loserOk = other.done.await()
            if (loserOk.isSuccess) {
                recordHedgeOutcome(other, primaryRace, primary, secondary)
                return@coroutineScope loserOk.getOrThrow()
            }
            settleRace(other)
            // Both sides failed with pool errors and are now in cooldown, so the next pass of
            // selectIndex picks other models.
            if (failed.size >= visionCandidates) throw lastError!!
        }
        @Suppress("UNREACHABLE_CODE")
        throw IllegalStateException()
    }

    private fun recordHedgeOutcome(winner: Race, primary: Race, primaryIdx: Int, backupIdx: Int) {
        // This is measured from the primary launch, so a backup win includes the hedge delay.
        val dt = now() - primary.launchedAt
        if (winner.index == backupIdx) {
            backupWins++
            onEvent("hedge.backup_wins primary=$primaryIdx backup=$backupIdx 用时=${dt}ms")
        } else {
            primaryWins++
            onEvent("hedge.primary_wins primary=$primaryIdx 用时=${dt}ms")
        }
    }

    private class Race(
        val index: Int,
        val job: Deferred<*>,
        val launchedAt: Long,
    ) {
        val first = CompletableDeferred<Unit>()
        val done = CompletableDeferred<Result<ModelReply>>()
    }

    /**
     * 单发/对冲共用：在 [stream] 非 null 时真走子模型的流式，否则走非流式。
     *
     * [onFirst] —— 子模型**首吐出第一段非空文本**时调用；
     * 直接挂到 onText 的 wrapper 上。
     *
     * **空串增量不算 first**：带 thinking 的模型会先吐零长度 chunk
     * 表示进入 reasoning 阶段——若把它也算作 first，对冲阈值就会远早于真实
     * "首次出可用文本"的时刻，预算被浪费做无效 race。
     *
     * 子模型不支持流式但有 [stream] 时，把完整回复文本拼一次回喊，再调 [onFirst]。
     */
    private suspend fun attempt(
        index: Int,
        system: String?,
        messages: List<Message>,
        tools: List<ToolSpec>,
        stream: ((String) -> Unit)?,
        onFirst: () -> Unit,
    ): ModelReply {
        val model = models[index]
        if (stream == null) return model.complete(system, messages, tools)
        if (model is StreamingChatModel) {
            return model.completeStreaming(system, messages, tools) { delta ->
                if (delta.isNotEmpty()) onFirst() // 空串 = thinking 阶段信号，不算 first-token
                stream(delta)
            }
        }
        // 纯 ChatModel + 有 onText：把完整回复文本拼一次回喊。
        val r = model.complete(system, messages, tools)
        val text =
            r.parts
                .filterIsInstance<Part.Text>()
                .joinToString("") { it.text }
        if (text.isNotEmpty()) stream(text)
        // Called after the text is sent, so this model's first-token time equals its full response
        // time.
        onFirst()
        return r
    }

    /** 便于调试 / 启动 banner / 测试。
     *  - samples：每个模型当前的首 token 样本数；
     *  - hedges / primaryWins / backupWins：hedging 健康度指标。
     */
    fun stats(): Stats =
        Stats(
            hedges = hedges,
            primaryWins = primaryWins,
            backupWins = backupWins,
            samples = firstTokenSamples.map { it.size },
        )

    data class Stats(
        val hedges: Int,
        val primaryWins: Int,
        val backupWins: Int,
        val samples: List<Int>,
    )

    private companion object {
        const val SAMPLE_CAP = 32
        const val SLOW_COOLDOWN_MS = 10_000L
    }
}
