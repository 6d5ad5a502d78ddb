package com.dradedex.agent.i18n

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UiTextTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun install() {
        UiText.source = ResourceTexts { context.resources }
    }

    @Test
    fun formatsStringsAndPluralsFromTheAppResources() {
        assertEquals(context.getString(R.string.capsule_asks, "pay?"), tr(R.string.capsule_asks, "pay?"))
        assertEquals("Asks: pay?", tr(R.string.capsule_asks, "pay?"))
        assertEquals("1 item", trPlural(R.plurals.items, 1))
        assertEquals("3 items", trPlural(R.plurals.items, 3))
        assertEquals("en", uiLocale().language)
    }

    @Test
    fun noArgumentsLeavesThePercentSignAlone() {
        assertEquals("Asks: %1\$s", tr(R.string.capsule_asks))
    }

    @Test(expected = IllegalStateException::class)
    fun trBeforeInstallFails() {
        UiText.source = null
        tr(R.string.app_name)
    }
}
