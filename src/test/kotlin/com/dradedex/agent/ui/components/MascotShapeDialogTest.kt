package com.dradedex.agent.ui.components

import android.content.Context
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.ui.theme.HanaTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.dradedex.agent.ui.theme.hostedComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MascotShapeDialogTest {
    private val host = hostedComposeRule()
    private val compose = host.first

    @get:Rule
    val rules = host.second

    private val app: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun shapeDialogChangesTheMascotAndKeepsIt() {
        GrokBotTheme.init(app)
        var closed = false
        compose.setContent { HanaTheme(dark = false) { GrokBotShapeDialog(onDismiss = { closed = true }) } }
        compose.onNodeWithTag("bot-shape-Diamond").performClick()
        compose.waitForIdle()
        assertEquals(GrokBotShape.Diamond, GrokBotTheme.currentShape.value)
        compose.onNodeWithTag("bot-shape-done").performClick()
        assertTrue(closed)
        // The choice is saved for the next start.
        assertEquals("Diamond", prefs().getString("active_bot_shape", null))
    }

    @Test
    fun nextShapeCyclesAndUnknownSavedNameFallsBack() {
        GrokBotTheme.setShape(app, GrokBotShape.Diamond)
        GrokBotTheme.nextShape(app)
        assertEquals(GrokBotShape.Circle, GrokBotTheme.currentShape.value)
        GrokBotTheme.setShape(app, GrokBotShape.Square)
        prefs().edit().putString("active_bot_shape", "Hexagon").commit()
        GrokBotTheme.init(app)
        assertEquals(GrokBotShape.Circle, GrokBotTheme.currentShape.value)
    }

    private fun prefs() = app.getSharedPreferences("grok_bot_theme_prefs", Context.MODE_PRIVATE)
}
