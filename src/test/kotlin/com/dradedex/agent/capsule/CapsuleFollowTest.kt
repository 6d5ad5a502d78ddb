package com.dradedex.agent.capsule

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.cap.phone.a11y.ScreenAccessibility
import com.dradedex.agent.settings.FeatureFlags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowAccessibilityWindowInfo
import org.robolectric.shadows.ShadowAlertDialog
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

    @Test
    fun sendingTheScreenAsksTheAppsShareConsentFirst() {
        val app = ApplicationProvider.getApplicationContext<HanaApp>()
        FeatureFlags.get(app).setCapsuleMode(CapsuleMode.Always)
        val service = Robolectric.setupService(ScreenAccessibility::class.java)
        ScreenAccessibility::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        // Another app fills the screen; the user has kept it from the agent.
        val maps = "com.example.maps"
        val window = AccessibilityWindowInfo.obtain()
        Shadow.extract<ShadowAccessibilityWindowInfo>(window).apply {
            setType(AccessibilityWindowInfo.TYPE_APPLICATION)
            setRoot(AccessibilityNodeInfo.obtain().apply { packageName = maps })
        }
        Shadow.extract<ShadowAccessibilityService>(service).setWindows(listOf(window))
        app.appAccess.setBlocked(maps, true)
        ShadowLooper.idleMainLooper()
        assertTrue(app.capsule.showing.value)

        fun ask(button: Int) {
            app.capsule.sendScreen()
            ShadowLooper.idleMainLooper()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
            assertNotNull(dialog)
            assertTrue(dialog!!.isShowing)
            dialog.getButton(button).performClick()
            ShadowLooper.idleMainLooper()
        }
        // Denied: the screen is not shared and the app stays unshareable.
        ask(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(app.appAccess.current().canShare(maps))
        // Allowed: the choice is kept for the next share.
        ShadowAlertDialog.reset()
        ask(DialogInterface.BUTTON_POSITIVE)
        assertTrue(app.appAccess.current().canShare(maps))
    }
}
