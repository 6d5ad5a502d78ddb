package com.dradedex.agent.cap.phone.shell

import android.app.Application
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.cap.phone.a11y.AppCopy
import com.dradedex.agent.cap.phone.a11y.AppCopyReader
import com.dradedex.agent.shell.IHanaShell
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DeviceCommandsStandIn

@RunWith(RobolectricTestRunner::class)
class ShellHelperTest {
    private val device = DeviceCommandsStandIn().apply {
        packages[0] = mutableListOf("com.example.mail", "com.example.maps")
        packages[10] = mutableListOf("com.example.mail")
    }

    /** The app's view of the helper across the binder: every call is parcelled through the proxy. */
    private fun remote(): IHanaShell {
        val helper = ShellHelper(ApplicationProvider.getApplicationContext<Application>(), device::run)
        val wire = object : android.os.Binder() {
            override fun queryLocalInterface(descriptor: String): IInterface? = null
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
                helper.transact(code, data, reply, flags)
        }
        return IHanaShell.Stub.asInterface(wire as IBinder)
    }

    @Test
    fun callsCrossTheBinderAndDriveTheDevicesCommands() {
        val shell = remote()
        assertNotSame(ShellHelper::class.java, shell.javaClass)
        assertTrue(shell.tap(3, 540, 600))
        assertTrue(shell.swipe(3, intArrayOf(100, 100, 100), intArrayOf(2000, 1200, 400), 600))
        assertTrue(shell.injectKey(3, 4))
        assertEquals(
            listOf(
                listOf("-d", "3", "tap", "540", "600"),
                listOf("-d", "3", "swipe", "100", "2000", "100", "1200", "300"),
                listOf("-d", "3", "swipe", "100", "1200", "100", "400", "300"),
                listOf("-d", "3", "keyevent", "4"),
            ),
            device.inputs,
        )

        assertEquals(0, shell.startView(3, null, null, "com.example.maps"))
        assertEquals(5, shell.startView(3, null, "geo:0,0", "com.example.none"))
        assertEquals(device.tasks[3]!!.last().first, shell.topTaskId(3))
        assertEquals(-1, shell.topTaskId(7))

        assertEquals("default", shell.getAudioMode("com.example.mail"))
        assertTrue(shell.setAudioMutedInUser("com.example.mail", 10, true))
        assertEquals("ignore", shell.getAudioModeInUser("com.example.mail", 10))
        assertEquals("default", shell.getAudioMode("com.example.mail"))
        assertFalse(shell.setAudioMode("com.example.mail", "loud"))

        val done = shell.finishDisplay(3, arrayOf(), arrayOf("com.example.maps"))
        assertArrayEquals(arrayOf("com.example.maps"), done.getStringArray("closed"))
        assertEquals(-1, shell.topTaskId(3))
    }

    @Test
    fun appCopiesAreTheLaunchableAppsFoundInOtherUsers() {
        val copies = AppCopyReader.read(remote(), listOf("com.example.mail" to "Mail", "com.example.maps" to "Maps"))
        assertEquals(listOf(AppCopy("com.example.mail", 10, "Mail")), copies)
    }
}
