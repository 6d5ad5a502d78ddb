package com.dradedex.agent.ui.theme

import android.app.Activity
import android.content.Context
import android.provider.Settings
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat

private val LocalHanaColors = staticCompositionLocalOf { lightColors }
private val LocalReduceMotion = staticCompositionLocalOf { false }

/** Touch target sizes. */
object HanaTouch {
    /** Smallest height of a tappable row. */
    val min: Dp = 48.dp
}

/** Read side of the theme: the current colours, whether motion is reduced, type and touch sizes. */
object HanaTheme {
    val colors: HanaColors
        @Composable @ReadOnlyComposable get() = LocalHanaColors.current

    /** True when the system's animator scale is off: animations snap instead of running. */
    val reduceMotion: Boolean
        @Composable @ReadOnlyComposable get() = LocalReduceMotion.current

    val typography: HanaType get() = HanaType

    val touch: HanaTouch get() = HanaTouch
}

/**
 * Provides the light or dark colours (following the system when [dark] is not given) and the
 * reduce-motion flag, and maps them onto Material 3 so its components match.
 */
@Composable
fun HanaTheme(
    dark: Boolean = isSystemInDarkTheme(),
    animationsOff: Boolean = false,
    content: @Composable () -> Unit,
) {
    val c = if (dark) darkColors else lightColors
    val scheme = if (dark) {
        darkColorScheme(
            primary = c.accent, onPrimary = c.onAccent, background = c.bg, onBackground = c.ink,
            surface = c.surface, onSurface = c.ink, onSurfaceVariant = c.ink3, error = c.bad,
            outline = c.hair,
        )
    } else {
        lightColorScheme(
            primary = c.accent, onPrimary = c.onAccent, background = c.bg, onBackground = c.ink,
            surface = c.surface, onSurface = c.ink, onSurfaceVariant = c.ink3, error = c.bad,
            outline = c.hair,
        )
    }
    CompositionLocalProvider(LocalHanaColors provides c, LocalReduceMotion provides animationsOff) {
        MaterialTheme(colorScheme = scheme) {
            CompositionLocalProvider(LocalContentColor provides c.ink, content = content)
        }
    }
}

/** True when the user turned animations off (animator duration scale 0 in developer options). */
fun animationsOff(context: Context): Boolean =
    Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f

/** Dark status- and navigation-bar icons on the light theme, light icons on the dark one. */
fun systemBarsFor(activity: Activity, dark: Boolean) {
    WindowCompat.getInsetsController(activity.window, activity.window.decorView).apply {
        isAppearanceLightStatusBars = !dark
        isAppearanceLightNavigationBars = !dark
    }
}
