/*
 * Picks a ChatModel for each call from the configured slots, using the call's scene, the step
 * context and a RoutingPolicy derived from device health. Health changes replace the volatile
 * health and policy together under the lock, then notify listeners. Vision-action picks share
 * state with noteTrouble and disable under that lock: a countdown that forces the main model and a
 * streak counter that caps consecutive light picks. Calling noteTrouble before the next pick
 * forces the following TROUBLE_STEPS vision picks onto the main model.
 */
package com.dradedex.agent.core.agent

import com.dradedex.agent.core.model.ChatModel
import com.dradedex.agent.core.tool.Verb
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 任务感知的模型分流。把一次 `do_steps` 拆成多个屏事件分别选模型，
 * 让主模型（main）只在真有判断/规划要做的屏上出场，大多数机械交互走轻量模型（light）。
 *
 * 恢复区 = 上一屏结果非好信号（未成功/触发 guard/屏没变）：下 [TROUBLE_STEPS] 屏无条件
 * 滚主并清零连续轻步计数。
 *
 * 设备温控：通过 [DeviceHealth] 和 [onDeviceHealthChanged] 响应温度/电量变化，
 * 在热限流或低电量时自动降级到轻量模型并收缩并发上限。
 */
class ModelRouter(
    /** 模型槽位。 */
    val slots: ModelSlots,
    /** 基础并发上限，须 >= 1。 */
    private val baseConcurrency: Int = DEFAULT_BASE_CONCURRENCY,
    /** 初始设备健康状态。 */
    initialHealth: DeviceHealth = DeviceHealth.HEALTHY,
) {
    /** 纯文本双槽兼容构造：没有独立视觉模型时视觉步也走主模型。 */
    constructor(main: ChatModel, light: ChatModel?) :
        this(ModelSlots(chat = main, visionAction = main, edgeReflex = light, memorySummary = light))

    init {
        // A value of at least 1 keeps every policy's maxConcurrency positive, including the halved
        // throttled value.
        require(baseConcurrency >= 1) { "baseConcurrency must be >= 1" }
    }

    /** 连续走轻模型的步数（成功的"安全滑行"步）。 */
    private var consecutiveLightSteps = 0

    /** 恢复区倒计时：>0 强制响应步走主；[noteTrouble] 置 [TROUBLE_STEPS]，每次强制命中递减。 */
    private var forcedMain = 0

    /** 运行中被 [disable] 关闭后，整轮不再走轻模型。 */
    private var disabled = false

    /** 保护路由状态与策略更新的锁。 */
    private val lock = Any()

    /** 当前设备健康状态。 */
    @Volatile
    private var health: DeviceHealth = initialHealth

    /** 当前路由策略。 */
    @Volatile
    private var policy: RoutingPolicy = evaluatePolicy(initialHealth, baseConcurrency)

    /** 策略变更监听器列表。 */
    private val listeners = CopyOnWriteArrayList<PolicyListener>()

    /** 策略变更监听器。 */
    fun interface PolicyListener {
        /** 当设备健康状态或路由策略变化时回调。 */
        fun onPolicyChanged(health: DeviceHealth, policy: RoutingPolicy)
    }

    /** 当前设备健康状态。 */
    fun getDeviceHealth(): DeviceHealth = health

    /** 当前路由策略。 */
    fun getCurrentPolicy(): RoutingPolicy = policy

    /** 推荐的最大并发数。 */
    fun getRecommendedConcurrency(): Int = policy.maxConcurrency

    /** 轻模型是否持有工具并因此被启用。 */
    val active: Boolean
        get() {
            // edgeReflex wins when it is set, so memorySummary is only consulted when edgeReflex
            // is null, even if edgeReflex lacks tool calls.
            val light = slots.edgeReflex ?: slots.memorySummary
            return !disabled && light?.capabilities?.toolCalls == true
        }

    /** 整轮关闭轻模型分流。 */
    fun disable() {
        // The streak is cleared, but the trouble countdown is left as is.
        synchronized(lock) {
            disabled = true
            consecutiveLightSteps = 0
        }
    }

    /** 添加策略变更监听器。 */
    fun addPolicyListener(listener: PolicyListener) {
        // addIfAbsent keeps a listener from being registered twice and so notified twice.
        listeners.addIfAbsent(listener)
    }

    /** 移除策略变更监听器。 */
    fun removePolicyListener(listener: PolicyListener) {
        listeners.remove(listener)
    }

    /** 设备健康状态变化：重新评估策略并通知监听器。 */
    fun onDeviceHealthChanged(newHealth: DeviceHealth): RoutingPolicy {
        // Health and policy are swapped under one lock so readers never pair a new health with an
        // old policy.
        val updated = synchronized(lock) {
            health = newHealth
            val evaluated = evaluatePolicy(newHealth, baseConcurrency)
            policy = evaluated
            evaluated
        }
        // Listeners run after the lock is released, so a slow listener does not block pick calls.
        for (listener in listeners) {
            listener.onPolicyChanged(newHealth, updated)
        }
        return updated
    }

    /** 温控等级变化。 */
    fun onThermalStatusChanged(level: ThermalLevel): RoutingPolicy =
        onDeviceHealthChanged(health.copy(thermalLevel = level))

    /** 电量变化；电量百分比被限制在 0..100。 */
    fun onBatteryLevelChanged(
        batteryPct: Int,
        isCharging: Boolean = health.isCharging,
        isPowerSaveMode: Boolean = health.isPowerSaveMode,
    ): RoutingPolicy = onDeviceHealthChanged(
        health.copy(
            batteryPct = batteryPct.coerceIn(0, 100),
            isCharging = isCharging,
            isPowerSaveMode = isPowerSaveMode,
        )
    )

    /** 按 [StepContext] 自带的场景选模型。 */
    fun pick(ctx: StepContext): ChatModel = pickForScene(ctx.scene, ctx)

    /** 场景感知选模型；[ctx] 为空时视为无图。 */
    fun pickForScene(scene: ModelScene, ctx: StepContext? = null): ChatModel {
        // A null ctx counts as having no images.
        val withImage = ctx?.hasImages == true
        // The volatile policy is read once so one pick never mixes two policies.
        val tuning = policy
        return when (scene) {
            ModelScene.Chat -> {
                // Chat only goes light under a lightweight-preferring policy, and it does not
                // check the light model's tool-call capability.
                if (tuning.preferLightweightModel && !disabled) {
                    val light = slots.edgeReflex ?: slots.memorySummary
                    if (light != null && (!withImage || light.capabilities.vision)) return light
                }
                slots.chat
            }
            ModelScene.VisionAction -> pickVisionAction(ctx, tuning)
            // MemorySummary 和 EdgeReflex：带图时轻模型须能看图，否则回落。
            ModelScene.MemorySummary -> {
                (slots.memorySummary ?: slots.edgeReflex)
                    ?.takeIf { !disabled && (!withImage || it.capabilities.vision) }
                    ?: slots.chat
            }
            // EdgeReflex falls back to the visionAction slot, not to chat, and it needs tool calls
            // plus vision whenever images are present.
            ModelScene.EdgeReflex -> {
                slots.edgeReflex
                    ?.takeIf { !disabled && it.capabilities.toolCalls && (!withImage || it.capabilities.vision) }
                    ?: slots.visionAction
            }
        }
    }

    /**
     * Only this scene uses the countdown and streak state, and only when ctx is non-null.
     */
    private fun pickVisionAction(ctx: StepContext?, currentPolicy: RoutingPolicy): ChatModel {
        val main = slots.visionAction
        // A light model without tool calls is treated as absent.
        val light = (slots.edgeReflex ?: slots.memorySummary)
            ?.takeIf { !disabled && it.capabilities.toolCalls }
        // 无 ctx：降档策略下优先轻模型，否则走主。
        if (ctx == null) return if (currentPolicy.preferLightweightModel && light != null) light else main

        // A bad previous result re-arms the countdown to 2 before it is consumed. After one bad
        // screen, that pick drops it to 1 and returns main, the next good pick drops it to 0 and
        // returns main, and the pick after that may go light.
        synchronized(lock) {
            // 恢复区：上一屏结果非好信号 → 下一屏滚主。
            if (!ctx.lastOk || ctx.lastHadGuard || ctx.lastChanged == false) noteTroubleLocked()
            if (forcedMain > 0) {
                forcedMain--
                consecutiveLightSteps = 0
                return main
            }
            // The streak is not reset here, because no light pick was possible.
            if (light == null) return main

            // 带图而轻模型不能看图、首屏、或刚切 App → 滚主。
            val safeForLight = when {
                // The checks run in order, so a vision-capable light model is allowed even when
                // images are present, unless the last step was a recovery.
                ctx.lastWasRecovery -> 0               // 恢复区的下一屏不上轻
                light.capabilities.vision -> 1         // 能看图的轻模型可安全看图
                ctx.hasImages -> 0                     // 文本轻模型不能看图
                else -> 1
            }
            // Under the normal policy the first step always goes to the main model.
            val normalLightStreakOk = ctx.step > 1 && safeForLight == 1
            // When the policy prefers light, the step-number check and the same-app check are both
            // dropped.
            val lightRun = if (currentPolicy.preferLightweightModel) {
                safeForLight == 1 && !ctx.lastWasRecovery
            } else {
                // An app switch since the last screen sends this step to the main model.
                normalLightStreakOk &&
                    !ctx.lastWasRecovery &&
                    ctx.sameAppAsLast
            }
            // 连续滑行上限：轻模型连续走满额后下一步拉主。
            if (lightRun && consecutiveLightSteps < currentPolicy.maxConsecutiveLightSteps) {
                consecutiveLightSteps++
                return light
            }
            // Any main pick restarts the streak from zero.
            consecutiveLightSteps = 0
            return main
        }
    }

    /** 上一步是麻烦（失败/循环/跃迁）：下 [TROUBLE_STEPS] 屏强制主。 */
    fun noteTrouble() {
        // Public entry point that takes the lock before setting the countdown.
        synchronized(lock) { noteTroubleLocked() }
    }

    /**
     * The caller must already hold the lock.
     */
    private fun noteTroubleLocked() {
        forcedMain = TROUBLE_STEPS
        consecutiveLightSteps = 0
    }

    /** [m] 是否为轻量槽位（edgeReflex 或 memorySummary），且不是主/视觉槽位。 */
    fun isLight(m: ChatModel): Boolean =
        m !== slots.chat && m !== slots.visionAction && (m === slots.edgeReflex || m === slots.memorySummary)

    /**
     * mainOnly sends the do_steps tool, and any verb in MAIN_ONLY_VERBS, to the main model.
     */
    companion object {
        /** 正常与一般降档策略下连续走轻模型的上限。 */
        internal const val MAX_CONSECUTIVE_LIGHT_STEPS = 8

        /** 临界降档策略下连续走轻模型的上限。 */
        internal const val MAX_CONSECUTIVE_LIGHT_STEPS_THROTTLED = 16

        /** 策略评估：纯函数，只根据 [health] 和 [baseConcurrency] 计算 [RoutingPolicy]。 */
        internal fun evaluatePolicy(health: DeviceHealth, baseConcurrency: Int): RoutingPolicy {
            // Checks run from most severe to least: critical thermal or battery state, then a
            // throttled state, then normal.
            val base = baseConcurrency

            // ── 策略逻辑 ──────────────────────────────────────────────────────

            // Critical: 单并发，首选轻模型，不建议检查点
            if (health.isThermalThrottling || health.isCriticalBattery) {
                // When both conditions hold, the thermal reason takes precedence over the battery
                // reason.
                val reason = when {
                    // The reason is built from the thermal level name in lowercase.
                    health.isThermalThrottling -> "thermal_${health.thermalLevel.name.lowercase()}"
                    else -> "critical_battery_${health.clampedBatteryPct}pct"
                }
                return RoutingPolicy(
                    maxConcurrency = 1,
                    preferLightweightModel = true,
                    suggestCheckPoints = false,
                    maxConsecutiveLightSteps = MAX_CONSECUTIVE_LIGHT_STEPS_THROTTLED,
                    reason = reason,
                )
            }

            // With base 4, low battery gives concurrency 2 and prefers light with checkpoints on.
            // Power save gives 2, prefers light and turns checkpoints off. Moderate thermal alone
            // gives 2 without preferring light. With base 1, maxOf keeps the value at 1.
            val throttled = health.thermalLevel == ThermalLevel.MODERATE || health.isLowBattery || health.isPowerSaveMode
            if (throttled) {
                // Throttled: 减半并发；低电量/省电时首选轻模型
                return RoutingPolicy(
                    maxConcurrency = maxOf(1, base / 2),
                    preferLightweightModel = health.isLowBattery || health.isPowerSaveMode,
                    // 省电模式下不建议检查点
                    suggestCheckPoints = !health.isPowerSaveMode,
                    maxConsecutiveLightSteps = MAX_CONSECUTIVE_LIGHT_STEPS,
                    reason = when {
                        // The reason follows a fixed precedence: moderate thermal, then power
                        // save, then low battery.
                        health.thermalLevel == ThermalLevel.MODERATE -> "thermal_moderate"
                        health.isPowerSaveMode -> "power_save_mode"
                        else -> "low_battery_${health.clampedBatteryPct}pct"
                    },
                )
            }

            // Normal: 全速运行
            return RoutingPolicy(
                maxConcurrency = base,
                preferLightweightModel = false,
                suggestCheckPoints = true,
                maxConsecutiveLightSteps = MAX_CONSECUTIVE_LIGHT_STEPS,
                reason = "normal",
            )
        }

        /** 恢复区倒计时（被强制响应步消耗）：麻烦后关闭轻模型的屏数。 */
        internal const val TROUBLE_STEPS = 2

        /** 默认基础并发上限。 */
        const val DEFAULT_BASE_CONCURRENCY = 4

        /** 必须走主模型的 verb。 */
        private val MAIN_ONLY_VERBS: Set<Verb> = setOf(
            Verb.EndNotDone, Verb.RequestConfirmation, Verb.HandToUser, Verb.AskUser,
            Verb.HandleObstacle, Verb.PhoneRun, Verb.Collect, Verb.PhoneFind,
            Verb.PhoneDialog, Verb.PhoneGesture, Verb.PhoneCommand, Verb.FindVisually,
            // 系统/文件工具
            Verb.RunCommand, Verb.RunBundledScript, Verb.ReadFile, Verb.WriteFile, Verb.SearchFiles,
            Verb.ShareFile,
        )

        /** 恢复类 verb。 */
        internal val RECOVERY_VERBS: Set<Verb> = setOf(
            Verb.HandToUser, Verb.AskUser, Verb.RequestConfirmation,
            Verb.Back, Verb.FindVisually, Verb.Diagnose, Verb.Wait,
        )

        /** 会切换 App 的 verb。 */
        internal val APP_SWITCH_VERBS: Set<Verb> = setOf(
            Verb.LaunchApp, Verb.OpenLink, Verb.ShareText,
            Verb.ShowAlarms, Verb.AddCalendarEvent, Verb.Navigate, Verb.Tabs,
        )

        /** 此工具调用是否必须走主模型。 */
        fun mainOnly(name: String, verb: Verb?): Boolean = name == "do_steps" || verb in MAIN_ONLY_VERBS
    }
}
