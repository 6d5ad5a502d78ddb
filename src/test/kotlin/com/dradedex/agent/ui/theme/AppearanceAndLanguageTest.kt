package com.dradedex.agent.ui.theme

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.i18n.AppLanguage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppearanceAndLanguageTest {
    private val host = hostedComposeRule()
    private val compose = host.first

    @get:Rule
    val rules = host.second

    private val app: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun lightDarkAndSystemAppearance() {
        RuntimeEnvironment.setQualifiers("night")
        val seen = mutableMapOf<String, HanaColors>()
        var reduce = false
        compose.setContent {
            HanaTheme(dark = false) { seen["light"] = HanaTheme.colors; Text("x") }
            HanaTheme(dark = true, animationsOff = true) {
                seen["dark"] = HanaTheme.colors
                reduce = HanaTheme.reduceMotion
            }
            // No choice given: the theme follows the system, which is in night mode here.
            HanaTheme { seen["system"] = HanaTheme.colors }
        }
        compose.waitForIdle()
        assertSame(lightColors, seen["light"])
        assertSame(darkColors, seen["dark"])
        assertSame(darkColors, seen["system"])
        assertTrue(reduce)
        // Text keeps its contrast in both appearances.
        assertTrue(lightColors.ink.luminanceGap(lightColors.surface) > 0.7f)
        assertTrue(darkColors.ink.luminanceGap(darkColors.surface) > 0.7f)
    }

    @Test
    fun appLanguageChoiceReachesResources() {
        AppLanguage.set(app, AppLanguage.Japanese)
        assertEquals(AppLanguage.Japanese, AppLanguage.current(app))
        assertEquals("ja", AppLanguage.resources(app).configuration.locales[0].language)

        AppLanguage.set(app, AppLanguage.System)
        assertEquals(AppLanguage.System, AppLanguage.current(app))
        assertSame(app.resources, AppLanguage.resources(app))
    }

    @Test
    fun tagsMapToTheAppsLanguages() {
        assertEquals(AppLanguage.TraditionalChinese, AppLanguage.fromTag("zh-TW"))
        assertEquals(AppLanguage.SimplifiedChinese, AppLanguage.fromTag("zh"))
        assertEquals(AppLanguage.TraditionalChinese, AppLanguage.fromTag("zh-Hant-CN"))
        assertEquals(AppLanguage.Indonesian, AppLanguage.fromTag("in-ID"))
        assertEquals(AppLanguage.Portuguese, AppLanguage.fromTag("pt-PT"))
        assertEquals(AppLanguage.English, AppLanguage.fromTag("fr-FR"))
        assertEquals(AppLanguage.System, AppLanguage.fromTag(""))
    }

    private fun Color.luminanceGap(other: Color): Float =
        kotlin.math.abs(luminance() - other.luminance())
}
