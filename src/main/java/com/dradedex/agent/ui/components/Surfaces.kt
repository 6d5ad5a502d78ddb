/*
 * Builds the app's shared surfaces: a full-page backdrop, shadowed and bordered cards, a status
 * card with an icon tile, and a floating bar that can show a blurred copy of other content behind
 * it. Card shadows only appear when the theme's cardShadow color has some alpha. The glass effect
 * needs three steps in order: rememberGlassBackdrop creates the shared GlassBackdrop, glassSource
 * records the source content into its layer and stores the source's root position, and GlassBar
 * draws that layer blurred and shifted to its own position. Below API 31 the backdrop is null, so
 * the source draws normally and GlassBar shows an opaque surface.
 */
package com.dradedex.agent.ui.components

import android.os.Build
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import com.dradedex.agent.ui.theme.HanaColors
import com.dradedex.agent.ui.theme.HanaShapes
import com.dradedex.agent.ui.theme.HanaSize
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

/** Backdrop blur through a RenderEffect needs Android 12 (API 31) or newer. */
val GlassBlurSupported: Boolean = Build.VERSION.SDK_INT >= 31

/**
 * A single blur instance with a radius of 30 on both axes, shared by every GlassBar; Clamp repeats
 * the edge pixels, so the blurred edges do not fade to transparent.
 */
private val GlassBlur = BlurEffect(30f, 30f, TileMode.Clamp)

/**
 * Backdrop layer / 背景层。
 *
 * Fills the whole page with the theme's background color.
 */
@Composable
fun PageBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    val c = HanaTheme.colors
    // fillMaxSize is chained after the caller's modifier, so any padding or size the caller passes
    // applies outside the filled background.
    Box(modifier = modifier.fillMaxSize().background(c.bg), content = content)
}

/** Card surface modifier: shadow + surface + 0.5dp hairline edge. */
fun Modifier.cardSurface(colors: HanaColors, shape: Shape = HanaShapes.card): Modifier =
    this
        .then(
            if (colors.cardShadow.alpha > 0f) {
                // clip = false lets child content draw past the shape; the fixed alphas 0.45 and
                // 0.16 replace the cardShadow color's own alpha, which is only checked for being
                // above zero.
                Modifier.shadow(
                    elevation = 6.dp,
                    shape = shape,
                    clip = false,
                    ambientColor = colors.cardShadow.copy(alpha = 0.45f),
                    spotColor = colors.cardShadow.copy(alpha = 0.16f),
                )
            } else {
                // Plain Modifier adds nothing to the chain, so a theme whose cardShadow alpha is 0
                // gets no shadow.
                Modifier
            }
        )
        .background(colors.surface, shape)
        .border(0.5.dp, colors.edge, shape)

/** Floating element shadow. */
fun Modifier.floatShadow(colors: HanaColors, shape: Shape): Modifier =
    this.shadow(
        elevation = 14.dp,
        shape = shape,
        clip = false,
        ambientColor = colors.floatShadow.copy(alpha = 0.30f),
        spotColor = colors.floatShadow.copy(alpha = 0.35f),
    )

/**
 * SettingGroup card. Optional brush overrides the flat surface.
 */
@Composable
fun HanaCard(
    modifier: Modifier = Modifier,
    shape: Shape = HanaShapes.card,
    brush: Brush? = null,
    color: Color? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val c = HanaTheme.colors
    // Applies the same shadow rule as cardSurface, then the background and hairline border, and
    // clips last, so children are cut to the shape while the shadow still draws outside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (c.cardShadow.alpha > 0f) {
                    Modifier.shadow(
                        elevation = 6.dp,
                        shape = shape,
                        clip = false,
                        ambientColor = c.cardShadow.copy(alpha = 0.45f),
                        spotColor = c.cardShadow.copy(alpha = 0.16f),
                    )
                } else {
                    // With no shadow, only the background, border and clip are applied.
                    Modifier
                }
            )
            .then(if (brush != null) {
                // When a brush is given it wins, and any color argument is ignored.
                Modifier.background(brush = brush, shape = shape)
            } else {
                // With no brush, the explicit color is used, and the theme surface is used when
                // that is null too.
                Modifier.background(color = color ?: c.surface, shape = shape)
            })
            .border(0.5.dp, c.edge, shape)
            .clip(shape),
        content = content
    )
}

/** SettingGroup wrapper providing standard spacing. */
@Composable
fun GroupCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // The bottom padding sits outside the card's shadow and background, so it leaves a 12dp gap
    // below the card rather than inside it.
    HanaCard(modifier = modifier.padding(bottom = 12.dp), content = content)
}

/**
 * State card: colored tile (34dp) + title + subtitle + optional trailing content.
 * Ok tone gets a pulsing dot.
 */
@Composable
fun StateCard(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    tone: TileTone = TileTone.Neutral,
    modifier: Modifier = Modifier,
    detail: String? = null,
    body: String? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {}
) {
    val c = HanaTheme.colors
    // detail and body are other names of subtitle, action of trailing, as screens call them.
    val subtitle = subtitle ?: detail ?: body
    // The pair is split into the tile's fill color and the icon tint used below.
    val (tileBg, tileFg) = tone.colors(c)
    val isOk = tone == TileTone.Ok

    // Ok tone gets a pulsing dot.
    val pulseTransition = rememberInfiniteTransition(label = "stateCardPulse")
    // Scale runs from 1 to 1.35 over 1400 ms and back, a 2800 ms cycle, so the 32dp dot swells to
    // about 43.2dp at its peak.
    val pulseScale by pulseTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.35f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulseScale"
    )
    // Alpha uses the same duration and easing, so the dot fades from 0.4 to 0.12 as it grows, in
    // step with the scale.
    val pulseAlpha by pulseTransition.animateFloat(
        initialValue = 0.4f,
        targetValue = 0.12f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1400, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulseAlpha"
    )

    // Uses the same 12dp bottom gap as GroupCard.
    HanaCard(modifier = modifier.padding(bottom = 12.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The dot is drawn before the tile, so it sits behind it; at rest the 32dp dot is
            // hidden under the 34dp tile and only shows once its scale passes 34/32 ≈ 1.06.
            Box(modifier = Modifier.size(36.dp), contentAlignment = Alignment.Center) {
                // Pulsing dot behind the tile
                if (isOk) {
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .graphicsLayer {
                                // Layer scaling does not change layout size, so the swelling dot
                                // spills past the 36dp box without moving the title text.
                                scaleX = pulseScale
                                scaleY = pulseScale
                                alpha = pulseAlpha
                            }
                            .background(c.ok, CircleShape)
                    )
                }
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .background(tileBg, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = tileFg
                    )
                }
            }
            // weight(1f) takes all leftover width, which pushes action and trailing to the end of
            // the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = title, style = HanaType.bodyStrong, color = c.ink)
                // An empty string hides the caption just as null does.
                if (!subtitle.isNullOrEmpty()) {
                    Text(
                        text = subtitle,
                        style = HanaType.caption,
                        color = c.ink3,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
            // When both are given, action is placed before trailing in the same row.
            action?.invoke(this)
            trailing()
        }
    }
}

/**
 * Local liquid-glass sampler for Android 12+:
 * draw the source content into a GraphicsLayer, then let GlassBar draw that layer offset and blurred.
 */
@Composable
fun rememberGlassBackdrop(): GlassBackdrop? {
    // Returning before rememberGraphicsLayer is stable because the SDK level never changes while
    // the app runs, so the order of remembered calls stays the same.
    if (!GlassBlurSupported) return null
    val layer = rememberGraphicsLayer()
    // Keyed on the layer, so recomposition keeps returning the same GlassBackdrop whose origin
    // glassSource updates.
    return remember(layer) {
        GlassBackdrop(layer)
    }
}

fun Modifier.glassSource(backdrop: GlassBackdrop?): Modifier =
    if (backdrop != null) {
        // The source's root position is stored so that GlassBar can work out how far to shift the
        // recorded layer.
        this
            .onGloballyPositioned { coordinates ->
                backdrop.origin = coordinates.positionInRoot()
            }
            .drawWithContent {
                // Recording only captures the drawing, so the next line must draw the layer, or
                // the source content would disappear from the screen.
                backdrop.layer.record { this@drawWithContent.drawContent() }
                drawLayer(backdrop.layer)
            }
    } else {
        // With no backdrop, the modifier is returned unchanged and the content draws directly.
        this
    }

/**
 * Floating glass bar. With a backdrop, the backdrop layer is drawn blurred behind the content,
 * shifted so that it lines up with this bar's position.
 */
@Composable
fun GlassBar(
    modifier: Modifier = Modifier,
    backdrop: GlassBackdrop? = null,
    shape: Shape = HanaShapes.pill,
    content: @Composable RowScope.() -> Unit
) {
    val c = HanaTheme.colors
    // The bar's own root position; because it is state, a change to it makes the blurred layer
    // redraw.
    var sourceOrigin by remember { mutableStateOf(Offset.Zero) }
    Box(
        modifier = modifier
            .floatShadow(c, shape)
            .clip(shape)
            .then(
                if (backdrop != null) {
                    // The position is tracked only when there is a backdrop to line up with.
                    Modifier.onGloballyPositioned { coordinates ->
                        sourceOrigin = coordinates.positionInRoot()
                    }
                } else {
                    Modifier
                },
            )
    ) {
        if (backdrop != null) {
            // matchParentSize makes the blur box cover the bar without changing how the bar is
            // measured.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .graphicsLayer {
                        // clip = true keeps the blurred pixels inside the layer bounds rather than
                        // letting the blur spread past the bar.
                        renderEffect = GlassBlur
                        clip = true
                    }
                    .drawBehind {
                        // For example, a source at (0, 0) and a bar at (0, 1800) give a delta of
                        // (0, -1800), which lifts the layer so the source pixels under the bar
                        // land at the bar's top.
                        val deltaX = backdrop.origin.x - sourceOrigin.x
                        val deltaY = backdrop.origin.y - sourceOrigin.y
                        drawContext.transform.translate(deltaX, deltaY)
                        // The finally block undoes the translation even if drawing throws, so
                        // later drawing in this scope is not left shifted.
                        try {
                            drawLayer(backdrop.layer)
                        } finally {
                            drawContext.transform.translate(-deltaX, -deltaY)
                        }
                    }
            )
        }
        // Content sits on top of the blurred layer (blur applied to glass bg only).
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(color = if (backdrop != null) c.glass else c.surface)
                .border(0.5.dp, c.glassEdge, shape)
                .heightIn(min = HanaSize.composer)
                .padding(6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            content = content
        )
    }
}
