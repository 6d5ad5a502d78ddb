package com.dradedex.agent.capsule

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.hardware.HardwareBuffer
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.cap.phone.a11y.ScreenAccessibility
import com.dradedex.agent.core.userscreen.UserScreenMessage
import com.dradedex.agent.settings.FeatureFlags
import com.dradedex.agent.task.TaskService
import com.dradedex.agent.waitUntil
import java.io.ByteArrayInputStream
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowAccessibilityWindowInfo
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLegacyBitmap
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Robolectric's accessibility screenshot wraps no pixels: here the main display is a 1080x2400 picture. */
@Implements(Bitmap::class)
class ScreenPixelsShadow : ShadowLegacyBitmap() {
    companion object {
        @JvmStatic @Implementation
        fun wrapHardwareBuffer(buffer: HardwareBuffer, colorSpace: ColorSpace?): Bitmap =
            Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888)
    }
}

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

    /** The capsule sends the screen to Hana once the app's share consent is given. */
    @Config(shadows = [ScreenPixelsShadow::class])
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
        val started = shadowOf(app).apply { clearStartedServices() }
        // Denied: the screen is not shared and the app stays unshareable.
        ask(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(app.appAccess.current().canShare(maps))
        assertNull(started.peekNextStartedService())
        // Allowed: the choice is kept for the next share, and the screen goes to Hana as a new task.
        ShadowAlertDialog.reset()
        ask(DialogInterface.BUTTON_POSITIVE)
        assertTrue(app.appAccess.current().canShare(maps))
        waitUntil("the screen never reached Hana", 10_000, { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS) }) {
            started.peekNextStartedService() != null
        }
        val intent = started.nextStartedService
        assertEquals(TaskService.ACTION_START, intent.action)
        val conversation = intent.getStringExtra(TaskService.EXTRA_CONVERSATION)!!
        val message = UserScreenMessage.parse(intent.getStringExtra(TaskService.EXTRA_GOAL)!!)
        assertEquals("", message.words)
        // The message names the screen kept in that conversation: the picture of the app in front.
        val screen = runBlocking { app.userScreens.screen(conversation, message.id!!) }
        assertEquals(maps, screen?.packageName)
        val jpeg = runBlocking { app.userScreens.image(conversation, message.id!!) }!!
        assertEquals(1080, ImageIO.read(ByteArrayInputStream(jpeg)).width)
    }
}
