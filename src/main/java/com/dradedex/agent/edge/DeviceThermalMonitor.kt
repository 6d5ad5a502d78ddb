/*
 * Keeps a DeviceHealth snapshot of thermal level, battery percentage, charging state and
 * power-save mode, and pushes each changed snapshot to registered listeners. start() registers a
 * PowerManager thermal listener and a broadcast receiver for battery and power-save broadcasts.
 * Each event builds a new snapshot and passes it to updateHealth, which swaps latestHealth and
 * notifies listeners only when the value differs. bind() adds a ModelRouter as a listener, pushes
 * the current snapshot once, then calls start(). stop() unregisters both system hooks but keeps
 * the listeners, and the handle returned by bind removes its listener without calling stop.
 */
package com.dradedex.agent.edge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import com.dradedex.agent.core.agent.DeviceHealth
import com.dradedex.agent.core.agent.ModelRouter
import com.dradedex.agent.core.agent.ThermalLevel
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 端侧发热 / 电量 / 省电模式 实时监测器。
 *
 * 配合 [ModelRouter] 使用：路由器只接受小 [com.dradedex.agent.core.agent.DeviceHealth] 快照，
 * 本类负责在底层系统事件（温度变化 / 电池变化 / 省电开关）到来时刷新快照，并把新快照推送给路由器。
 *
 * 用法（在 app 启动时）：
 * ```
 * val monitor = DeviceThermalMonitor(appContext)
 * monitor.bind(router)  // 把 ModelRouter 的 onDeviceHealthChanged 用作监听者
 * ```
 *
 * 设计要点：
 * - 使用 [PowerManager.OnThermalStatusChangedListener]
 * - 电池状态优先从 [Intent.ACTION_BATTERY_CHANGED] intent 读取，缺失时回退到 [BatteryManager] 属性读取
 * - 所有回调统一由监听者 [addListener] 链式派发，方便多消费者
 */
class DeviceThermalMonitor(private val context: Context) {

    /** 热状态 + 电量 + 省电 变化时回调。 */
    fun interface Listener {
        fun onHealthChanged(health: DeviceHealth)
    }

    /**
     * A copy-on-write list lets updateHealth iterate over the listeners while other threads add or
     * remove them, without holding a lock.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    /**
     * This is probed at construction, so getLatestHealth returns a real reading even before
     * start(). It is volatile so readers outside the lock see the most recent write.
     */
    @Volatile
    private var latestHealth: DeviceHealth = probeCurrentHealth()

    fun getLatestHealth(): DeviceHealth = latestHealth

    /**
     * 绑定到 [ModelRouter]：每次健康状态变化都调用 [ModelRouter.onDeviceHealthChanged]。
     * 返回一个 [AutoCloseable]：调用 close() 时自动移除监听者。
     */
    fun bind(router: ModelRouter): AutoCloseable {
        // Each bind call creates a new lambda, so two binds add two entries, and each returned
        // handle removes only its own.
        val listener = Listener { health -> router.onDeviceHealthChanged(health) }
        addListener(listener)
        // 首次注入一次当前快照
        router.onDeviceHealthChanged(latestHealth)
        // If start() actually runs here, it probes again, and the router is notified a second time
        // only if that probe differs from the snapshot just sent.
        start()
        return AutoCloseable { removeListener(listener) }
    }

    fun addListener(listener: Listener) {
        // Adding the same listener instance twice has no effect, so that instance is called once
        // per change.
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    // ─── 状态维护 ──────────────────────────────────────────────────────

    private var batteryReceiver: BroadcastReceiver? = null
    private var thermalListener: PowerManager.OnThermalStatusChangedListener? = null
    private var started = false
    private val lock = Any()

    /** 启动底层事件监听。重复调用幂等。 */
    fun start() {
        synchronized(lock) {
            if (started) return
            started = true

            val appCtx = context.applicationContext
            // Using as? inside runCatching turns both a failed lookup and a wrong type into null,
            // and in that case thermal monitoring is skipped.
            val power = runCatching { appCtx.getSystemService(Context.POWER_SERVICE) as? PowerManager }.getOrNull()

            // 1) 热变化监听
            if (power != null) {
                val listener =
                    PowerManager.OnThermalStatusChangedListener { status ->
                        val raw = latestHealth
                        // Only the thermal level is replaced here, and the battery and power-save
                        // fields are carried over from the last snapshot.
                        updateHealth(raw.copy(thermalLevel = mapThermalStatus(status)))
                    }
                runCatching {
                    power.addThermalStatusListener(appCtx.mainExecutor, listener)
                    // thermalListener is assigned only when registration did not throw, so stop()
                    // removes only a listener that was actually added.
                    thermalListener = listener
                }
            }

            // 2) 电池变化 + 省电开关 广播
            val receiver =
                object : BroadcastReceiver() {
                    override fun onReceive(ctx: Context, intent: Intent?) {
                        // A power-save broadcast also rebuilds the whole snapshot. Because that
                        // intent has no battery extras, the battery fields fall back to the
                        // BatteryManager properties.
                        val updated = readFromContextAndIntent(appCtx, intent)
                        updateHealth(updated)
                    }
                }
            val filter =
                IntentFilter().apply {
                    addAction(Intent.ACTION_BATTERY_CHANGED)
                    addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
                }
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On API 33 and above, the receiver is registered as not exported. Older
                    // releases use the overload without flags.
                    appCtx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    @Suppress("UnspecifiedRegisterReceiverFlag")
                    appCtx.registerReceiver(receiver, filter)
                }
                // The receiver is stored only after registration succeeds, so stop() never
                // unregisters a receiver that was never registered.
                batteryReceiver = receiver
            }

            // 3) 启动后立即跑一次，让 latestHealth 反映当前状态
            updateHealth(probeCurrentHealth())
        }
    }

    /** 停止监听并释放底层资源。可重复调用。 */
    fun stop() {
        synchronized(lock) {
            if (!started) return
            // Listeners stay registered after stop, so a later start() resumes delivering to them.
            started = false

            val appCtx = context.applicationContext
            val power = runCatching { appCtx.getSystemService(Context.POWER_SERVICE) as? PowerManager }.getOrNull()

            thermalListener?.let { listener ->
                runCatching { power?.removeThermalStatusListener(listener) }
            }
            thermalListener = null

            batteryReceiver?.let { receiver ->
                runCatching { appCtx.unregisterReceiver(receiver) }
            }
            batteryReceiver = null
        }
    }

    // ─── 同步查询（非事件驱动）────────────────────────────────────────

    /**
     * 立即探测一次当前设备健康状态，不等任何事件。
     */
    fun probeCurrentHealth(): DeviceHealth = readFromContextAndIntent(
        context.applicationContext,
        null,
    )

    // ─── 内部 ──────────────────────────────────────────────────────────

    private fun updateHealth(next: DeviceHealth) {
        // Only the swap is done under the lock. The returned old value guarantees that the
        // comparison below uses exactly the pair from this swap.
        val prev =
            synchronized(lock) {
                val p = latestHealth
                latestHealth = next
                p
            }
        // Listeners are notified only when the new snapshot is not equal to the old one, so a
        // repeated battery broadcast with the same values produces no callback.
        if (prev != next) {
            listeners.forEach { it.onHealthChanged(next) }
        }
    }

    /**
     * 从 Context + 一个可选的 BATTERY_CHANGED intent 读出完整 DeviceHealth。
     * 读不到的字段使用默认值：热档 NONE、电量 100、未充电、未开省电。
     */
    private fun readFromContextAndIntent(appCtx: Context, batteryIntent0: Intent?): DeviceHealth {
        // System services are looked up on every read, and a failed lookup gives null, which leads
        // to the default values below.
        val power =
            runCatching { appCtx.getSystemService(Context.POWER_SERVICE) as? PowerManager }
                .getOrNull()
        val batteryManager =
            runCatching {
                appCtx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            }.getOrNull()

        // 热状态
        val thermal =
            runCatching { power?.currentThermalStatus ?: PowerManager.THERMAL_STATUS_NONE }
                .getOrDefault(PowerManager.THERMAL_STATUS_NONE)

        // Both a missing PowerManager and a thrown exception give false.
        val powerSave = runCatching { power?.isPowerSaveMode == true }.getOrDefault(false)

        // 电池：优先用传入的 BATTERY_CHANGED intent（没有则取 sticky broadcast），
        //       intent 缺少对应字段时回退到 BatteryManager 实时接口。
        val batteryIntent =
            batteryIntent0
                ?: runCatching {
                    // Registering a null receiver for ACTION_BATTERY_CHANGED returns the current
                    // sticky battery intent without registering anything.
                    appCtx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                }.getOrNull()

        // For example, level 45 with scale 50 gives 45 * 100 / 50 = 90. A scale of 0 is raised to
        // 1, and the result is clamped to 0..100.
        val batteryPercent =
            when {
                batteryIntent != null && batteryIntent.hasExtra(BatteryManager.EXTRA_LEVEL) &&
                    batteryIntent.hasExtra(BatteryManager.EXTRA_SCALE) -> {
                    val level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100)
                    val scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                    (level * 100f / scale.coerceAtLeast(1)).toInt().coerceIn(0, 100)
                }
                else -> {
                    val live =
                        runCatching {
                            batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                        }.getOrNull()
                    // A live capacity outside 0..100 is treated as unreadable, the same as null.
                    if (live != null && live in 0..100) live else 100 // 读不到就假设充满
                }
            }

        val charging =
            when {
                batteryIntent != null && batteryIntent.hasExtra(BatteryManager.EXTRA_STATUS) -> {
                    val status =
                        batteryIntent.getIntExtra(
                            BatteryManager.EXTRA_STATUS,
                            -1,
                        )
                    // FULL counts as charging because the device is still plugged in.
                    status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL
                }
                else -> {
                    val v =
                        runCatching { batteryManager?.isCharging }.getOrNull()
                    // A missing BatteryManager or a failed read counts as not charging.
                    v == true
                }
            }

        return DeviceHealth(
            thermalLevel = mapThermalStatus(thermal),
            batteryPct = batteryPercent,
            isCharging = charging,
            isPowerSaveMode = powerSave,
        )
    }

    companion object {
        /** 将 Android [PowerManager] 热档映射到 [ThermalLevel]。 */
        fun mapThermalStatus(status: Int): ThermalLevel = when {
            // The checks run from the highest level down, so each status maps to the highest level
            // it reaches. EMERGENCY and SHUTDOWN, which are above CRITICAL, also map to CRITICAL.
            status >= PowerManager.THERMAL_STATUS_CRITICAL -> ThermalLevel.CRITICAL
            status >= PowerManager.THERMAL_STATUS_SEVERE -> ThermalLevel.SEVERE
            status >= PowerManager.THERMAL_STATUS_MODERATE -> ThermalLevel.MODERATE
            status >= PowerManager.THERMAL_STATUS_LIGHT -> ThermalLevel.LIGHT
            else -> ThermalLevel.NONE
        }
    }
}
