package com.dradedex.agent.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * The app's colour roles. Inks are text levels (ink strongest, ink3 faintest); ok / warn / bad /
 * accent are the state colours, each with a soft tint for tile and pill backgrounds; surfaces,
 * hairlines and shadows frame cards and floating bars. A transparent cardShadow turns card
 * shadows off.
 */
@Immutable
data class HanaColors(
    val isDark: Boolean,
    val bg: Color,
    val surface: Color,
    val card: Color,
    val fill: Color,
    val hair: Color,
    val edge: Color,
    val faint: Color,
    val ink: Color,
    val ink2: Color,
    val ink3: Color,
    val accent: Color,
    val accentSoft: Color,
    val onAccent: Color,
    val ok: Color,
    val okSoft: Color,
    val warn: Color,
    val warnSoft: Color,
    val warnSolid: Color,
    val bad: Color,
    val badSoft: Color,
    val neutralSoft: Color,
    val cardShadow: Color,
    val floatShadow: Color,
    val glass: Color,
    val glassEdge: Color,
)

/** Light appearance: dark text on near-white surfaces. */
val lightColors: HanaColors = HanaColors(
    isDark = false,
    bg = Color(0xFFF7F7F8),
    surface = Color(0xFFFFFFFF),
    card = Color(0xFFFFFFFF),
    fill = Color(0xFFEFEFF2),
    hair = Color(0xFFE5E5EA),
    edge = Color(0x14000000),
    faint = Color(0xFFC7C7CC),
    ink = Color(0xFF111114),
    ink2 = Color(0xFF3C3C43),
    ink3 = Color(0xFF6E6E73),
    accent = Color(0xFF0A66D9),
    accentSoft = Color(0xFFE3EEFC),
    onAccent = Color(0xFFFFFFFF),
    ok = Color(0xFF1E7D34),
    okSoft = Color(0xFFE2F3E6),
    warn = Color(0xFF9A5B00),
    warnSoft = Color(0xFFFFF1DC),
    warnSolid = Color(0xFFF29D0C),
    bad = Color(0xFFC62828),
    badSoft = Color(0xFFFDE7E7),
    neutralSoft = Color(0xFFEFEFF2),
    cardShadow = Color(0xFF000000),
    floatShadow = Color(0xFF000000),
    glass = Color(0xCCFFFFFF),
    glassEdge = Color(0x1F000000),
)

/** Dark appearance: light text on near-black surfaces, state colours lifted to stay readable. */
val darkColors: HanaColors = HanaColors(
    isDark = true,
    bg = Color(0xFF0E0E10),
    surface = Color(0xFF1C1C1F),
    card = Color(0xFF1C1C1F),
    fill = Color(0xFF2C2C2E),
    hair = Color(0xFF38383A),
    edge = Color(0x1FFFFFFF),
    faint = Color(0xFF48484A),
    ink = Color(0xFFF2F2F5),
    ink2 = Color(0xFFD1D1D6),
    ink3 = Color(0xFF9C9CA3),
    accent = Color(0xFF5AA2FF),
    accentSoft = Color(0xFF16304F),
    onAccent = Color(0xFF0A0A0C),
    ok = Color(0xFF5BD07A),
    okSoft = Color(0xFF15331E),
    warn = Color(0xFFFFB74D),
    warnSoft = Color(0xFF3A2A0E),
    warnSolid = Color(0xFFF29D0C),
    bad = Color(0xFFFF6B6B),
    badSoft = Color(0xFF3D1A1A),
    neutralSoft = Color(0xFF2C2C2E),
    cardShadow = Color.Transparent,
    floatShadow = Color(0xFF000000),
    glass = Color(0xCC1C1C1F),
    glassEdge = Color(0x29FFFFFF),
)
