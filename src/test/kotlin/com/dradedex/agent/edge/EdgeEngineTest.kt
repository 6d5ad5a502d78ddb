package com.dradedex.agent.edge

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.core.agent.IntentGate
import com.dradedex.agent.core.edge.EdgeDecisionPort.EdgeCandidate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EdgeEngineTest {
    @get:Rule val tmp = TemporaryFolder()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /** An engine over a store holding [withModel] a model file; no native library loads here. */
    private fun engine(withModel: Boolean = true): MnnPocketEngine {
        val store = MnnPocketModelStore(baseDir = File(tmp.root, "m${System.nanoTime()}"))
        if (withModel) store.getDecModelFile().writeBytes(ByteArray(64) { it.toByte() })
        return MnnPocketEngine(store = store, dispatcher = Dispatchers.Unconfined)
    }

    private val popup = listOf(
        EdgeCandidate("r1", "button", "立即开通会员"),
        EdgeCandidate("r2", "button", "跳过"),
    )

    @Test
    fun decisionsTheAgentAsksForRunOnTheEnginesFallbacks() = runBlocking {
        val engine = engine()
        assertFalse(MnnPocketEngine.isNativeLoaded)
        assertTrue(engine.isReady)
        val gate = IntentGate(edgePort = engine)
        // The first call loads the engine's classes under Robolectric's instrumenting loader,
        // which can outlast the 80 ms hard timeout; the decisions below are asked warm.
        engine.classifyIntent("warm up", "", 0.85f)
        assertEquals(IntentGate.Intent.Act, gate.assess("打开设置然后把屏幕亮度调到最大", emptyList()))
        assertEquals(IntentGate.Intent.Discuss, gate.assess("谢谢你", emptyList()))
        assertEquals("r2", engine.pickObstacleDismissRef("看视频", "开通会员弹窗", popup))
        val row = listOf(EdgeCandidate("a", "button", "取消"), EdgeCandidate("b", "button", "发送"))
        assertEquals("b", engine.matchReplayCandidate("发消息", "发送", row))
    }

    @Test
    fun notReadyTimeoutAndMemoryPressureGiveNoAnswer() = runBlocking {
        val idle = engine(withModel = false)
        assertFalse(idle.isReady)
        assertNull(idle.classifyIntent("打开设置然后把屏幕亮度调到最大"))
        assertNull(IntentGate(edgePort = idle).assess("打开设置", emptyList()))

        val engine = engine()
        // A button the user's goal names is never taken for a dismiss button.
        assertNull(engine.pickObstacleDismissRef("帮我跳过", "", listOf(popup[1])))
        assertNull(engine.pickObstacleDismissRef("", "", List(19) { EdgeCandidate("r$it", "button", "跳过") }))
        engine.simulatedDelayMsForTesting = 200
        assertNull(engine.matchReplayCandidate("", "发送", listOf(EdgeCandidate("b", "button", "发送"))))
        engine.simulatedDelayMsForTesting = 0

        engine.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        assertFalse(engine.isReady)
        assertNull(engine.classifyIntent("谢谢你"))
        engine.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
        assertEquals(IntentGate.Intent.Discuss, engine.classifyIntent("谢谢你"))
        // The app's screen going to the background is no memory pressure: the engine keeps answering.
        engine.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        assertTrue(engine.isReady)
    }

    @Test
    fun boundServiceAnswersOtherApps() {
        shadowOf(context.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        val service = Robolectric.buildService(EdgeInferenceService::class.java).create().get()
        val edge = IEdgeInference.Stub.asInterface(service.onBind(Intent()))
        val store = MnnPocketEngine.getInstance(context).store
        store.getDecModelFile().delete()

        // No model: no engine answer, so the keyword fallback labels the task.
        assertFalse(edge.isAvailable)
        assertEquals("transaction", edge.classifyIntent("给妈妈转账两百元"))
        assertEquals("navigation", edge.classifyIntent("打开设置"))
        assertEquals("general", edge.classifyIntent("  "))
        assertEquals("", edge.locateVisualElement(ByteArray(4), "发送按钮"))
        val health = edge.runInference(null)
        assertEquals("health_check", health.getString("action"))
        assertTrue(health.getBoolean("in_process_engine_available"))
        assertFalse(health.getBoolean("engine_ready"))

        store.getDecModelFile().writeBytes(ByteArray(64))
        assertTrue(edge.isAvailable)
        val ready = edge.runInference(Bundle().apply { putString("action", "warmup") })
        assertEquals("warmup", ready.getString("action"))
        assertTrue(ready.getBoolean("engine_ready"))
        // Low battery makes the service unavailable even with the model in place.
        shadowOf(context.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 10)
        assertFalse(edge.isAvailable)
        store.getDecModelFile().delete()
    }
}
