package com.dradedex.agent.capsule

import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.cap.phone.a11y.ScreenAccessibility
import com.dradedex.agent.settings.FeatureFlags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class CapsuleFollowTest {

    @After
    fun disconnect() {
        ScreenAccessibility.instance.value?.onDestroy()
    }

    @Test
    fun theCapsuleShowsItsPillPerTheCapsuleMode() {
        val app = ApplicationProvider.getApplicationContext<HanaApp>()
        val flags = FeatureFlags.get(app)
        flags.setCapsuleMode(CapsuleMode.Off)
        val service = Robolectric.setupService(ScreenAccessibility::class.java)
        ScreenAccessibility::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        ShadowLooper.idleMainLooper()
        val wm = Shadow.extract<ShadowWindowManagerImpl>(service.overlays().wm())
        // Off: nothing over other apps, even with the service connected and no task running.
        assertFalse(app.capsule.showing.value)
        assertEquals(0, wm.views.size)

        // Always: the idle pill shows through the service's overlay host (voice panel, pill, card).
        flags.setCapsuleMode(CapsuleMode.Always)
        ShadowLooper.idleMainLooper()
        assertTrue(app.capsule.showing.value)
        assertEquals(3, wm.views.size)

        // Back to Off: every capsule window closes.
        flags.setCapsuleMode(CapsuleMode.Off)
        ShadowLooper.idleMainLooper()
        assertFalse(app.capsule.showing.value)
        assertEquals(0, wm.views.size)
    }
}
