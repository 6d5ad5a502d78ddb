package com.dradedex.agent.cap.phone.a11y

import android.graphics.Rect
import android.view.KeyEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.HanaApp
import com.dradedex.agent.cap.phone.display.AgentDisplay
import com.dradedex.agent.cap.phone.display.LazyDisplay
import com.dradedex.agent.core.uistate.ActionResult
import com.dradedex.agent.core.uistate.PressKeys
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowAccessibilityWindowInfo
import stubs.ShellDeviceStandIn
import stubs.ShellDeviceStandIn.InputEvent

/** The agent acts on its own display through the shell and reads it through accessibility. */
@RunWith(RobolectricTestRunner::class)
class AndroidScreenTest {
    private val app = ApplicationProvider.getApplicationContext<HanaApp>()

    @After
    fun disconnect() {
        ScreenAccessibility.instance.value?.onDestroy()
    }

    private fun node(pkg: String, text: String?, l: Int, t: Int, r: Int, b: Int, build: AccessibilityNodeInfo.() -> Unit = {}) =
        AccessibilityNodeInfo.obtain().apply {
            packageName = pkg
            this.text = text
            setBoundsInScreen(Rect(l, t, r, b))
            isVisibleToUser = true
            build()
        }

    /** [pkg]'s window on [displayId]: a search field and a Buy button. */
    private fun showApp(service: ScreenAccessibility, displayId: Int, pkg: String): AccessibilityNodeInfo {
        val field = node(pkg, null, 40, 200, 1040, 320) { isEditable = true; className = "android.widget.EditText"; hintText = "Search" }
        val root = node(pkg, null, 0, 0, 1080, 2400)
        Shadow.extract<ShadowAccessibilityNodeInfo>(root).apply {
            addChild(field)
            addChild(node(pkg, "Buy", 40, 400, 1040, 520) { isClickable = true; className = "android.widget.Button" })
        }
        val window = AccessibilityWindowInfo.obtain()
        Shadow.extract<ShadowAccessibilityWindowInfo>(window).apply {
            setType(AccessibilityWindowInfo.TYPE_APPLICATION)
            setDisplayId(displayId)
            setRoot(root)
        }
        Shadow.extract<ShadowAccessibilityService>(service).setWindowsOnDisplay(displayId, listOf(window))
        return field
    }

    @Test
    fun tapsSwipesTypesPressesKeysAndOpensLinksAndAppsOnTheRunsDisplay() = runBlocking {
        val service = Robolectric.setupService(ScreenAccessibility::class.java)
        ScreenAccessibility::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        val device = ShellDeviceStandIn()
        val display = LazyDisplay { AgentDisplay(device, 1080, 2400, 420) }
        val opened = mutableListOf<String>()
        val screen = AndroidScreen(
            service, device, display, { device }, app.packageManager, app.packageName,
            beforeOpen = { pkg, _ -> opened += pkg },
        )
        val id = display.get().displayId
        val field = showApp(service, id, "com.example.shop")

        val snap = screen.snapshot()
        assertEquals("com.example.shop", snap.packageName)
        val buy = snap.elements.single { it.name == "Buy" }
        assertTrue(screen.tapRef(buy.ref, snap.snapshotId) is ActionResult.Ok)
        assertTrue(screen.swipe(540, 2000, 540, 600, 300) is ActionResult.Ok)
        assertTrue(screen.pressKey(PressKeys.BY_NAME.getValue("enter")) is ActionResult.Ok)
        // Input goes to the run's display only, never to the user's screen (display 0).
        assertEquals(
            listOf(
                InputEvent(id, "tap", listOf(540), listOf(460)),
                InputEvent(id, "swipe", listOf(540, 540), listOf(2000, 600)),
                InputEvent(id, "key", emptyList(), emptyList(), KeyEvent.KEYCODE_ENTER),
            ),
            device.inputs,
        )

        // Typing sets the field's text through accessibility; submit presses enter after it.
        val typed = screen.typeText(snap.elements.single { it.editable }.ref, snap.snapshotId, "coffee beans", submit = true)
        assertTrue(typed is ActionResult.Ok)
        val set = Shadow.extract<ShadowAccessibilityNodeInfo>(field).performedActionsWithArgs.single()
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, set.first)
        assertEquals("coffee beans", set.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString())
        assertEquals(KeyEvent.KEYCODE_ENTER, device.inputs.last().keyCode)

        // A link for the app in front opens on the run's display and makes it the run's target.
        assertTrue(screen.openLink("com.example.shop", "https://shop.example/item/1", null) is ActionResult.Ok)
        val target = screen.target.value!!
        assertEquals("com.example.shop", target.packageName)
        assertEquals(device.topTaskId(id), target.taskId)
        // Switching app: the maps app is started on the same display and becomes the target.
        showApp(service, id, "com.example.maps")
        assertTrue(screen.openApp("com.example.maps", cold = false) is ActionResult.Ok)
        assertEquals("com.example.maps", screen.target.value!!.packageName)
        assertEquals(listOf("com.example.shop", "com.example.maps"), opened)
        assertEquals(listOf("com.example.shop", "com.example.maps"), screen.accessPackages())
        // Typing at a point after another app came in front of the target types nothing.
        showApp(service, id, "com.example.ads")
        assertEquals("point_not_typed", (screen.typeAt(540, 260, "x", submit = false) as ActionResult.Failed).reason)
        // Back goes to the display, where the stand-in drops the top task.
        assertTrue(screen.back() is ActionResult.Ok)
        assertEquals(KeyEvent.KEYCODE_BACK, device.inputs.last().keyCode)
        display.current!!.release()
    }

    /** A password typed into a field, even inside an unlabeled button, names nothing: only its hint does. */
    @Test
    fun aTypedPasswordNamesNoElement() {
        val field = node("com.example.bank", "hunter22", 40, 200, 1040, 320) { isPassword = true; hintText = "PIN" }
        val button = node("com.example.bank", null, 0, 180, 1080, 340) { isClickable = true }
        Shadow.extract<ShadowAccessibilityNodeInfo>(button).addChild(field)
        val window = AccessibilityWindowInfo.obtain()
        Shadow.extract<ShadowAccessibilityWindowInfo>(window).apply { setType(AccessibilityWindowInfo.TYPE_APPLICATION); setRoot(button) }
        assertEquals(listOf("PIN", "PIN"), ScreenReader.read(listOf(window), 1080, 2400).entries.map { it.locator.label })
        assertEquals("PIN", ScreenReader.locatorOf(field, 1080, 2400)!!.label)
    }
}
