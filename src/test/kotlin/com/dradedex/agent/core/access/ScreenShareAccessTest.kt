package com.dradedex.agent.core.access

import com.dradedex.agent.cap.phone.a11y.applyShareChoice
import com.dradedex.agent.settings.AppAccessStore
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenShareAccessTest {
    private fun store(): AppAccessStore =
        AppAccessStore(File(Files.createTempDirectory("access").toFile(), "app-access.json"))

    @Test
    fun blockedAppIsSharedOnlyAfterTheUserAllowsIt() {
        val store = store()
        assertTrue(store.current().canShare("com.example.mail"))
        store.setBlocked("com.example.bank", true)
        assertFalse(store.current().canShare("com.example.bank"))
        // Choice 1 of the share dialog grants sharing; the app stays blocked for the agent.
        assertTrue(applyShareChoice(1, "com.example.bank", store))
        assertTrue(store.current().canShare("com.example.bank"))
        assertTrue("com.example.bank" in store.current().blocked)
        store.setShareAllowed("com.example.bank", false)
        assertFalse(store.current().canShare("com.example.bank"))
    }

    @Test
    fun unreadableAccessSharesNothing() {
        val file = File(Files.createTempDirectory("access").toFile(), "app-access.json")
        file.writeText("{not json")
        assertFalse(AppAccessStore(file).current().canShare("com.example.mail"))
    }
}
