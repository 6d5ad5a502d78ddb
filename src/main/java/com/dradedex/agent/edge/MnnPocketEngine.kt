/*
 * Answers edge-decision questions under an 80 ms budget: the task's intent, which dialog control
 * to dismiss, which on-screen candidate matches a recorded step, and which app and query a task
 * names. Each suspend method first checks isReady, then moves to the dispatcher. Where a native
 * method exists, it tries the lazily created native session and falls back to the Kotlin evaluate*
 * rules when the session is 0 or the native answer is unusable. System memory callbacks set a flag
 * that makes isReady false and release the session on the same dispatcher. With the default
 * one-thread dispatcher, that release waits behind any inference already running.
 */
package com.dradedex.agent.edge

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.util.Log
import com.dradedex.agent.core.agent.IntentGate
import com.dradedex.agent.core.edge.EdgeDecisionPort
import com.dradedex.agent.core.edge.EdgeDecisionPort.EdgeCandidate
import com.dradedex.agent.core.edge.EdgeDecisionPort.ResolvedAppAction
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 端侧决策实现。
 *
 * 优先使用原生 MNN 会话推理，失败时回退到 Kotlin 规则评估；所有方法自带 80ms 硬超时包装，超时一律返回 null。
 * 收到系统内存预警时释放原生会话并暂停服务。
 */
class MnnPocketEngine(
    private val context: Context? = null,
    val store: MnnPocketModelStore = MnnPocketModelStore(context),
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1),
) : EdgeDecisionPort, ComponentCallbacks2 {

    /**
     * Holds the shared timeout, the native-library load state and the process-wide engine
     * instance.
     */
    companion object {
        private const val TAG = "MnnPocketEngine"

        /**
         * Covers the whole call, including the dispatcher switch and native inference.
         * Cancellation is cooperative, so it takes effect at suspension points such as the
         * simulated delay, and an expired call yields null instead of throwing.
         */
        private const val HARD_TIMEOUT_MS = 80L

        /**
         * Written only by the companion init. While false, ensureNativeSession returns 0 and every
         * method uses the Kotlin rules alone.
         */
        private var nativeLoaded = false
        val isNativeLoaded: Boolean get() = nativeLoaded

        /**
         * Catching Throwable also covers a link error when the library is missing, leaving the
         * engine in rules-only mode instead of failing class loading.
         */
        init {
            try {
                System.loadLibrary("mnn_pocket")
                nativeLoaded = true
            } catch (t: Throwable) {
                nativeLoaded = false
            }
        }

        /**
         * Volatile plus the synchronized re-check in getInstance lets only one engine be created
         * even when callers race.
         */
        @Volatile
        private var instance: MnnPocketEngine? = null

        /**
         * Keeps the application context so the singleton does not pin an Activity. The first
         * caller's context wins, and later contexts are ignored once an instance exists.
         */
        fun getInstance(context: Context): MnnPocketEngine {
            return instance ?: synchronized(this) {
                instance ?: MnnPocketEngine(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Same result as getInstance; repeated calls return the existing engine.
         */
        fun init(context: Context): MnnPocketEngine {
            return getInstance(context)
        }
    }

    /** 内存约束标志位 (由内存清理接口触发) */
    private val isMemoryConstrained = AtomicBoolean(false)

    /** 初始化标志位 */
    private val isInitialized = AtomicBoolean(false)

    /** 原生 MNN 会话指针（由 ensureNativeSession 惰性创建；0 表示未创建） */
    @Volatile
    private var sessionPtr: Long = 0L

    /** 测试钩：模拟推理耗时（超过 80ms 时走超时返回 null） */
    @Volatile
    var simulatedDelayMsForTesting: Long = 0L

    /** 测试钩：模拟会话已就绪（跳过文件校验与原生会话，直跑 evaluate*） */
    @Volatile
    var forceReadyForTesting: Boolean = false

    /**
     * Registering is what routes onTrimMemory and onLowMemory here. With a null context, no
     * callbacks arrive and the memory flag is only changed by direct calls.
     */
    init {
        // 注册系统内存回调，以接收 OS 的软硬件资源预警 ⚡
        context?.let {
            try {
                it.registerComponentCallbacks(this)
            } catch (e: Exception) {
                // 注册失败时忽略
            }
        }
    }

    /**
     * The memory flag overrides everything, including forceReadyForTesting. Otherwise readiness
     * comes from the test hook or the model store.
     */
    override val isReady: Boolean
        get() = !isMemoryConstrained.get() && (forceReadyForTesting || store.isReady)

    /**
     * 惰性确保原生会话已创建；失败/未就绪返回 0。创建过程由 synchronized 双重检查保证只执行一次。
     */
    internal fun ensureNativeSession(): Long {
        // Returns without taking the lock when the library or the model files are unavailable, so
        // callers go straight to the rules.
        if (!nativeLoaded || !store.isReady) return 0L
        // Fast path: sessionPtr is volatile, so a created session is visible without locking.
        if (sessionPtr != 0L) return sessionPtr
        synchronized(this) {
            if (sessionPtr == 0L) {
                // If nativeInit throws, the pointer stays 0. The next call then tries creation
                // again instead of caching the failure.
                sessionPtr = runCatching { nativeInit(store.getDecModelFile().absolutePath, 3) }.getOrDefault(0L)
            }
        }
        return sessionPtr
    }

    private external fun nativeInit(modelPath: String, threadNum: Int): Long

    /**
     * Returns a label code. classifyIntent maps 0, 1 and 2 and treats any other value as no
     * answer.
     */
    internal external fun nativeClassifyIntent(sessionPtr: Long, task: String): Int

    /**
     * Returns an index into candidateTexts. Callers treat -1 or any out-of-range value as no
     * answer.
     */
    internal external fun nativePickObstaclePointer(sessionPtr: Long, clues: String, candidateTexts: Array<String>): Int

    internal external fun nativeMatchReplayPointer(sessionPtr: Long, recordedText: String, candidateTexts: Array<String>): Int

    /**
     * Only purgeActiveSessions calls this, after clearing sessionPtr.
     */
    private external fun nativeRelease(sessionPtr: Long)

    override suspend fun classifyIntent(
        task: String,
        recentContextSummary: String,
        confidenceThreshold: Float,
    ): IntentGate.Intent? = withTimeoutOrNull(HARD_TIMEOUT_MS) {
        // Checked before the dispatcher switch, so an unready engine returns null at once and does
        // not run the fallback rules either.
        if (!isReady) return@withTimeoutOrNull null
        withContext(dispatcher) {
            // A test delay above 80 ms makes the timeout fire here and the call return null.
            if (simulatedDelayMsForTesting > 0) delay(simulatedDelayMsForTesting)

            // 尝试调用 Native 引擎进行离线推演 ✅
            val session = ensureNativeSession()
            if (session != 0L) {
                // A JNI exception becomes null, which sends control to the rule fallback.
                val labelInt = runCatching { nativeClassifyIntent(session, task) }.getOrNull()
                if (labelInt != null) {
                    // A label such as 3 or -1 matches no branch and falls through to
                    // evaluateIntent.
                    when (labelInt) {
                        0 -> return@withContext IntentGate.Intent.Act
                        1 -> return@withContext IntentGate.Intent.Read
                        2 -> return@withContext IntentGate.Intent.Discuss
                    }
                }
            }

            // Kotlin 工程类 MNN 决策逻辑（JNI 失败或降级时保持高可用）
            evaluateIntent(task, recentContextSummary, confidenceThreshold)
        }
    }

    override suspend fun pickObstacleDismissRef(
        userGoal: String,
        dialogClues: String,
        candidates: List<EdgeCandidate>,
        confidenceThreshold: Float,
    ): String? = withTimeoutOrNull(HARD_TIMEOUT_MS) {
        // An empty list or more than 18 candidates returns null without trying either the native
        // or the rule path.
        if (!isReady || candidates.isEmpty() || candidates.size > 18) {
            return@withTimeoutOrNull null
        }
        withContext(dispatcher) {
            if (simulatedDelayMsForTesting > 0) delay(simulatedDelayMsForTesting)

            // 尝试调用 Native 引擎进行离线推演 ✅
            val session = ensureNativeSession()
            if (session != 0L) {
                // Labels keep candidate order, so a returned index maps back to that same
                // candidate's ref.
                val labels = candidates.map { it.label }.toTypedArray()
                val index = runCatching { nativePickObstaclePointer(session, dialogClues, labels) }.getOrDefault(-1)
                // With 3 candidates, a native result of 5 or -1 falls back to the rules.
                if (index in candidates.indices) {
                    return@withContext candidates[index].ref
                }
            }

            // Kotlin 工程类 MNN 决策逻辑（JNI 失败或降级时保持高可用）
            evaluateObstaclePointer(userGoal, dialogClues, candidates, confidenceThreshold)
        }
    }

    override suspend fun matchReplayCandidate(
        stepGoal: String,
        recordedLabel: String,
        candidates: List<EdgeCandidate>,
        confidenceThreshold: Float,
    ): String? = withTimeoutOrNull(HARD_TIMEOUT_MS) {
        // Unlike pickObstacleDismissRef, there is no upper bound on the candidate count here.
        if (!isReady || candidates.isEmpty()) return@withTimeoutOrNull null
        withContext(dispatcher) {
            if (simulatedDelayMsForTesting > 0) delay(simulatedDelayMsForTesting)

            // 尝试调用 Native 引擎进行离线推演 ✅
            val session = ensureNativeSession()
            if (session != 0L) {
                val labels = candidates.map { it.label }.toTypedArray()
                // Only recordedLabel reaches the native matcher; stepGoal is used only by the rule
                // fallback.
                val index = runCatching { nativeMatchReplayPointer(session, recordedLabel, labels) }.getOrDefault(-1)
                if (index in candidates.indices) {
                    return@withContext candidates[index].ref
                }
            }

            // Kotlin 工程类 MNN 决策逻辑（JNI 失败或降级时保持高可用）
            evaluateReplayPointer(stepGoal, recordedLabel, candidates, confidenceThreshold)
        }
    }

    /**
     * Has no native path: once ready, the answer always comes from evaluateAppAction.
     */
    override suspend fun resolveAppFastAction(
        task: String,
        installedApps: List<Pair<String, String>>,
    ): ResolvedAppAction? = withTimeoutOrNull(HARD_TIMEOUT_MS) {
        if (!isReady) return@withTimeoutOrNull null
        withContext(dispatcher) {
            if (simulatedDelayMsForTesting > 0) delay(simulatedDelayMsForTesting)
            
            evaluateAppAction(task, installedApps)
        }
    }

    // --- Kotlin 规则评估（原生推理不可用时的回退） ---

    internal fun evaluateIntent(task: String, recentContextSummary: String, confidenceThreshold: Float): IntentGate.Intent? {
        // Checks run in a fixed order: chat phrases, then short Discuss phrases, then Read, then
        // Act. The first hit decides, and null means no rule decided.
        val normalized = task.trim()
        if (normalized.isBlank()) return null

        // 规则匹配：识别社交聊天指令 (Discuss)
        val chatTriggers = listOf("", "", "", "", "", "哈哈", "", "", "", "", "", "", "")
        if (chatTriggers.any { normalized.contains(it) } && !normalized.startsWith("") && !normalized.startsWith("") && !normalized.startsWith("")) {
            return IntentGate.Intent.Discuss
        }

        val discussTriggers = setOf("", "", "", "", "", "", "谢谢", "", "", "", "", "", "", "")
        val cleanedTask = normalized.trim(*charArrayOf())
        
        val isExactDiscuss = discussTriggers.any { cleanedTask.contains(it, ignoreCase = true) } ||
                             discussTriggers.contains(cleanedTask.lowercase())

        // 只有命中短语且字数较少（<= 12 个字），才判为 Discuss，避免截断指令
        if (isExactDiscuss && cleanedTask.length <= 12) {
            return IntentGate.Intent.Discuss
        }

        // 规则匹配：识别读取指令 (Read)
        val readTriggers = listOf("", "", "", "", "", "", "", "", "", "搜搜")
        // A task starting with "搜搜" counts as a Read trigger; it still needs to pass the exclusion
        // check below.
        if (readTriggers.any { normalized.startsWith(it) || normalized.contains("" + it) || normalized.contains("" + it) }) {
            // 且不能命中排除词
            if (!normalized.contains("") && !normalized.contains("") && !normalized.contains("") && !normalized.contains("")) {
                return IntentGate.Intent.Read
            }
        }

        // 规则匹配：识别手机交互动作 (Act)
        val actTriggers = listOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "")
        if (actTriggers.any { normalized.contains(it) }) {
            return IntentGate.Intent.Act
        }
        
        return null
    }

    /**
     * Scans candidates in list order and returns the first qualifying one. Labels of two or more
     * characters that appear in the user goal are skipped so the element the user asked for is not
     * dismissed. One-character labels get no such protection.
     */
    internal fun evaluateObstaclePointer(userGoal: String, dialogClues: String, candidates: List<EdgeCandidate>, confidenceThreshold: Float): String? {
        val dismisses = listOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "")
        for (candidate in candidates) {
            val label = candidate.label.trim()
            if (label.isEmpty()) continue
            // 保护用户目标中涉及的不可关闭关键词元素
            if (label.length >= 2 && userGoal.contains(label, ignoreCase = true)) continue
            // Either an exact case-insensitive match, or a label starting with a dismiss word that
            // is at most 3 characters longer. For example, a 2-character word accepts labels of up
            // to 5 characters.
            if (dismisses.any { d -> label.equals(d, ignoreCase = true) || (label.startsWith(d) && label.length <= d.length + 3) }) {
                return candidate.ref
            }
        }
        return null
    }

    /**
     * Applies three tests to each candidate in turn and returns the first candidate passing any of
     * them. An earlier candidate that matches fuzzily therefore beats a later exact match.
     */
    internal fun evaluateReplayPointer(stepGoal: String, recordedLabel: String, candidates: List<EdgeCandidate>, confidenceThreshold: Float): String? {
        if (recordedLabel.isBlank()) return null
        val refined = recordedLabel.trim()
        
        // 常见的同义词家族 (Anchor Family)
        val equivalentLabels = mapOf(
            "" to listOf("", "", "", ""),
            "" to listOf("", "", ""),
            "" to listOf("", "", "", ""),
            "" to listOf("", "", "", ""),
            "" to listOf("", "", ""),
            "" to listOf("", "", ""),
            "" to listOf("", "", ""),
            "" to listOf("", "", "")
        )

        // Looked up by the exact trimmed label, case-sensitively. An unknown label gives an empty
        // list, so the synonym test never fires.
        val targetSynonyms = equivalentLabels[refined] ?: emptyList()

        for (candidate in candidates) {
            val cLabel = candidate.label.trim()
            if (cLabel.isEmpty()) continue
            
            // 1. 如果完全一致，直接返回
            if (cLabel.equals(refined, ignoreCase = true)) {
                return candidate.ref
            }
            
            // 2. 如果包含同义词家族，判定命中
            if (targetSynonyms.any { syn -> cLabel.contains(syn, ignoreCase = true) || syn.contains(cLabel, ignoreCase = true) }) {
                return candidate.ref
            }
            
            // 3. 语义模糊匹配兜底：如果双方互为包含
            if (cLabel.contains(refined, ignoreCase = true) || refined.contains(cLabel, ignoreCase = true)) {
                return candidate.ref
            }
        }
        return null
    }

    /**
     * Finds the app from the built-in table, or else from the installed list. It then checks the
     * app against the installed list when one is given, and finally splits the task into either an
     * open-only action or an action carrying a query.
     */
    internal fun evaluateAppAction(task: String, installedApps: List<Pair<String, String>>): ResolvedAppAction? {
        val normalized = task.trim()
        if (normalized.isBlank()) return null

        // 常见 App 包名硬编码映射
        val packageMap = mapOf(
            "" to ("" to ""),
            "" to ("" to ""),
            "" to ("" to "com.tencent.mm"),
            "" to ("" to "com.tencent.mm"),
            "" to ("" to ""),
            "" to ("" to ""),
            "" to ("" to "com.jingdong.app.mall"),
            "" to ("" to "com.jingdong.app.mall"),
            "" to ("" to "com.jingdong.app.mall"),
            "" to ("" to "com.netease.cloudmusic"),
            "" to ("" to "com.netease.cloudmusic"),
            "" to ("" to "com.sankuai.meituan"),
            "" to ("" to "com.sankuai.meituan"),
            "" to ("" to "tv.danmaku.bili"),
            "" to ("" to "tv.danmaku.bili"),
            "" to ("" to "com.sina.weibo"),
            "" to ("" to "")
        )

        var matchedAppName: String? = null
        var matchedPkg: String? = null
        var matchedLabel: String? = null

        // 1. 尝试匹配高频已知 App 的硬编码映射表
        for ((appName, pair) in packageMap) {
            if (normalized.contains(appName, ignoreCase = true)) {
                matchedAppName = appName
                matchedLabel = pair.first
                matchedPkg = pair.second
                break
            }
        }

        // 2. 若硬编码映射未命中，则检索已安装 App 列表进行匹配 ✅
        if (matchedPkg == null && installedApps.isNotEmpty()) {
            // 按应用名长度降序排列，优先匹配更精确的长应用名
            val sortedApps = installedApps.sortedByDescending { it.second.length }
            for ((pkg, name) in sortedApps) {
                // Skips names shorter than 2 characters, so single characters cannot match most
                // tasks.
                if (name.isEmpty() || name.length < 2) continue
                if (normalized.contains(name, ignoreCase = true)) {
                    matchedAppName = name
                    matchedPkg = pkg
                    matchedLabel = name
                    break
                }
            }
        }

        // Both branches set all three values together, so this checks whether either branch
        // matched.
        if (matchedPkg != null && matchedLabel != null && matchedAppName != null) {
            // 若已安装列表非空，校验匹配结果确实已安装
            if (installedApps.isNotEmpty()) {
                // A match is kept if either its package or its label equals an installed entry,
                // ignoring case. The result is then replaced with that entry's package and name.
                // With an empty installed list, a table match is returned unchecked.
                val found = installedApps.find { it.first.equals(matchedPkg, ignoreCase = true) || it.second.equals(matchedLabel, ignoreCase = true) }
                if (found == null) {
                    return null // 校验未通过
                }
                // 同步已安装档案中的包名与应用名
                matchedPkg = found.first
                matchedLabel = found.second
            }

            // 3. 剥离应用名，提取后置的核心查询述语
            val queryAnchors = listOf("", "", "搜搜", "", "", "", "")
            var query: String? = null

            // Tries the anchors in list order. If the anchor sits after the app name, the query is
            // the text after the anchor; otherwise it is the text after the app name.
            for (token in queryAnchors) {
                val index = normalized.indexOf(token)
                if (index != -1) {
                    val afterPart = if (index > normalized.indexOf(matchedAppName)) {
                        normalized.substring(index + token.length)
                    } else {
                        normalized.substring(normalized.indexOf(matchedAppName) + matchedAppName.length).trimStart(*charArrayOf())
                    }

                    val queryCandidate = afterPart
                        .trim()
                        .trimStart(*charArrayOf())
                        .trimEnd(*charArrayOf())
                    
                    // The first anchor that yields non-empty text supplies the query, and the loop
                    // stops there.
                    if (queryCandidate.isNotEmpty() && queryCandidate != "") {
                        query = queryCandidate
                        break
                    }
                }
            }

            // 如果没提取到后置内容，检查是否只有引导词与应用名
            val triggersOnly = listOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "")
            // Runs only when no query was found. It strips one leading trigger word and the app
            // name to see whether anything meaningful remains.
            if (query.isNullOrBlank()) {
                var stripped = normalized
                
                // 1. 先剥离最前方已知的引导词
                val foundTrigger = triggersOnly.find { stripped.startsWith(it, ignoreCase = true) }
                if (foundTrigger != null) {
                    stripped = stripped.substring(foundTrigger.length).trim()
                }

                // 2. 按照已解析出的 App Name 在字符串中的实际位置抽出并删除
                val pos = stripped.indexOf(matchedAppName, ignoreCase = true)
                if (pos != -1) {
                    stripped = (stripped.substring(0, pos) + stripped.substring(pos + matchedAppName.length)).trim()
                }

                // 3. 清理前后残留字符
                val cleaned = stripped.trim(*charArrayOf()).trimStart(*charArrayOf())
                
                // 剥离后无剩余内容时，判定为纯打开指令
                if (cleaned.isEmpty() || cleaned.equals("app", ignoreCase = true) || cleaned == "" || cleaned == "") {
                    // An open-only action: the query is null and the final flag is true.
                    return ResolvedAppAction(matchedPkg, matchedLabel, null, true)
                }
            }

            // Reached with a query, or with leftover text that did not count as open-only. In the
            // latter case the query may still be null while the flag is false.
            return ResolvedAppAction(matchedPkg, matchedLabel, query, false)
        }

        return null
    }

    // --- COMPONENT CALLBACKS2 (SYSTEM MEMORY CALLBACKS) ---

    override fun onTrimMemory(level: Int) {
        // Levels from 40 up (TRIM_MEMORY_BACKGROUND and above) and RUNNING_CRITICAL set the flag
        // and purge. Levels at or below RUNNING_MODERATE clear it. Levels in between, such as
        // RUNNING_LOW or UI_HIDDEN, leave the flag unchanged.
        when {
            // UI_HIDDEN (20) 只表示界面退到后台，并非内存压力
            level >= 40 || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> {
                // 设备内存处于中等或严重压力，立即释放原生会话降低峰值内存
                runCatching { Log.w(TAG, "⚡ onTrimMemory(level=$level) triggered: purging edge model KV cache & native sessions") }
                isMemoryConstrained.set(true)
                purgeActiveSessions()
            }
            // Clearing the flag does not recreate the session; ensureNativeSession rebuilds it
            // lazily on the next call.
            level <= ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> {
                // 内存压力较轻，解除约束恢复可用
                isMemoryConstrained.set(false)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onLowMemory() {
        runCatching { Log.w(TAG, "⚡ onLowMemory triggered: emergency release of all edge resources") }
        // Nothing here clears the flag again; only a later onTrimMemory at a low level makes the
        // engine ready again.
        isMemoryConstrained.set(true)
        purgeActiveSessions()
    }

    /**
     * Required by the interface; configuration changes do not affect the engine.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
    }

    /**
     * 释放当前活跃的原生会话：在推理所用的 dispatcher 上执行，不会释放一次正在进行的推理所用的会话。
     */
    fun purgeActiveSessions() {
        // Each call launches on a fresh scope that is not tied to any lifecycle. Because the
        // launch goes onto the dispatcher, the default one-thread setup runs it only after the
        // current inference step finishes.
        CoroutineScope(dispatcher).launch {
            val ptr = sessionPtr
            if (ptr != 0L) {
                // Zeroing the pointer before the release makes later ensureNativeSession calls
                // build a new session rather than reuse the released one.
                sessionPtr = 0L
                runCatching { nativeRelease(ptr) }
            }
        }
    }
}
