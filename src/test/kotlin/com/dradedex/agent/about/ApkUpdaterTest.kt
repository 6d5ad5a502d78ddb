package com.dradedex.agent.about

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
// A plain application: HanaApp drops installed APKs itself at start, which would race this test.
@Config(application = android.app.Application::class)
class ApkUpdaterTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun dropInstalledRemovesApksNotNewerThanTheInstalledVersion() {
        val updater = ApkUpdater(context)
        val dir = File(context.filesDir, "updates").apply { mkdirs() }
        listOf("hana-0.1.0.apk", "hana-0.2.0.apk.part", "hana-0.2.0.apk", "hana-0.3.0.apk", "hana-0.3.0.apk.part", "notes.txt")
            .forEach { File(dir, it).writeText("x") }
        assertEquals(3, updater.dropInstalled())
        assertEquals(listOf("hana-0.3.0.apk", "hana-0.3.0.apk.part", "notes.txt"), dir.list()!!.sorted())
    }
}
