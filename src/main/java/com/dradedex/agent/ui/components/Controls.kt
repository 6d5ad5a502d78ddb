package com.dradedex.agent.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaShapes
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

/** Button emphasis: filled accent, outlined, tonal (soft accent), plain text, or a quiet ghost. */
enum class ButtonKind { Primary, Secondary, Tonal, Text, Ghost }

enum class ButtonSize { Small, Medium }

/**
 * The app's button. [label] is another name for [text] and [styleType] for [kind], as some screens
 * call them.
 */
@Composable
fun HanaButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: ButtonKind = ButtonKind.Primary,
    size: ButtonSize = ButtonSize.Medium,
    enabled: Boolean = true,
    label: String? = null,
    styleType: ButtonKind? = null,
) {
    val c = HanaTheme.colors
    val small = size == ButtonSize.Small
    val padding = if (small) PaddingValues(horizontal = 12.dp, vertical = 4.dp) else ButtonDefaults.ContentPadding
    val height = if (small) Modifier.heightIn(min = 32.dp) else Modifier.heightIn(min = 44.dp)
    val content: @Composable () -> Unit = {
        Text(label ?: text, style = if (small) HanaType.label else HanaType.bodyStrong, maxLines = 1)
    }
    when (styleType ?: kind) {
        ButtonKind.Primary -> Button(
            onClick, modifier.then(height), enabled, shape = HanaShapes.pill,
            colors = ButtonDefaults.buttonColors(containerColor = c.accent, contentColor = c.onAccent),
            contentPadding = padding,
        ) { content() }
        ButtonKind.Secondary -> OutlinedButton(
            onClick, modifier.then(height), enabled, shape = HanaShapes.pill,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = c.accent),
            contentPadding = padding,
        ) { content() }
        ButtonKind.Tonal -> FilledTonalButton(
            onClick, modifier.then(height), enabled, shape = HanaShapes.pill,
            colors = ButtonDefaults.filledTonalButtonColors(containerColor = c.accentSoft, contentColor = c.accent),
            contentPadding = padding,
        ) { content() }
        ButtonKind.Text -> TextButton(
            onClick, modifier.then(height), enabled, shape = HanaShapes.pill,
            colors = ButtonDefaults.textButtonColors(contentColor = c.accent),
            contentPadding = padding,
        ) { content() }
        ButtonKind.Ghost -> TextButton(
            onClick, modifier.then(height), enabled, shape = HanaShapes.pill,
            colors = ButtonDefaults.textButtonColors(contentColor = c.ink2),
            contentPadding = padding,
        ) { content() }
    }
}

/** On/off switch in the accent colour; a null [onCheckedChange] leaves the tap to the row. */
@Composable
fun HanaSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val c = HanaTheme.colors
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedTrackColor = c.accent,
            checkedThumbColor = c.onAccent,
            uncheckedTrackColor = c.fill,
            uncheckedBorderColor = c.hair,
            uncheckedThumbColor = c.ink3,
        ),
    )
}

/** A choice chip: accent outline and soft fill when [selected]. */
@Composable
fun SelectChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val c = HanaTheme.colors
    Text(
        label,
        style = HanaType.label,
        color = if (selected) c.accent else c.ink2,
        modifier = modifier
            .background(if (selected) c.accentSoft else c.surface, HanaShapes.pill)
            .border(if (selected) 1.dp else 0.5.dp, if (selected) c.accent else c.hair, HanaShapes.pill)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/**
 * Segments in a pill; the [selected] index is highlighted and a tap reports its index. [labels] is
 * another name for [options] and [testTags] for [tags] (one test tag per segment).
 */
@Composable
fun SegmentedControl(
    options: List<String> = emptyList(),
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    tags: List<String>? = null,
    labels: List<String>? = null,
    testTags: List<String>? = null,
) {
    val c = HanaTheme.colors
    val items = labels ?: options
    val itemTags = tags ?: testTags
    Row(
        modifier
            .fillMaxWidth()
            .background(c.fill, HanaShapes.pill)
            .padding(3.dp),
    ) {
        items.forEachIndexed { i, text ->
            val on = i == selected
            Box(
                Modifier
                    .weight(1f)
                    .then(itemTags?.getOrNull(i)?.let { Modifier.testTag(it) } ?: Modifier)
                    .background(if (on) c.surface else c.fill, HanaShapes.pill)
                    .clickable { onSelect(i) }
                    .padding(vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(text, style = HanaType.label, color = if (on) c.ink else c.ink3, maxLines = 1)
            }
        }
    }
}

/** One-line search input with a search glyph and [placeholder]. [onChange] is another name for [onValueChange]. */
@Composable
fun SearchField(
    value: String,
    onValueChange: ((String) -> Unit)? = null,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    onChange: ((String) -> Unit)? = null,
) {
    val c = HanaTheme.colors
    Row(
        modifier
            .background(c.fill, HanaShapes.pill)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(HanaIcons.search, contentDescription = null, tint = c.ink3, modifier = Modifier.size(18.dp))
        Box(Modifier.weight(1f).padding(start = 8.dp)) {
            if (value.isEmpty()) Text(placeholder, style = HanaType.body, color = c.ink3)
            BasicTextField(
                value = value,
                onValueChange = { (onValueChange ?: onChange)?.invoke(it) },
                singleLine = true,
                textStyle = HanaType.body.copy(color = c.ink),
                cursorBrush = SolidColor(c.accent),
                modifier = Modifier.fillMaxWidth().keepsKeyboard(),
            )
        }
    }
}

/** Icon button for a top bar. */
@Composable
fun BarIconButton(icon: ImageVector, description: String, onClick: () -> Unit, enabled: Boolean = true) {
    IconButton(onClick = onClick, enabled = enabled) {
        Icon(icon, contentDescription = description, tint = if (enabled) HanaTheme.colors.ink else HanaTheme.colors.faint)
    }
}

/** Grey placeholder card that pulses while content loads (still when motion is reduced). */
@Composable
fun ShimmerCard(height: Dp, modifier: Modifier = Modifier) {
    val c = HanaTheme.colors
    val still = HanaTheme.reduceMotion
    val pulse = rememberInfiniteTransition(label = "shimmer")
    val alpha by pulse.animateFloat(
        initialValue = 1f,
        targetValue = if (still) 1f else 0.5f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
        label = "shimmerAlpha",
    )
    Box(
        modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .height(height)
            .graphicsLayer { this.alpha = alpha }
            .background(c.fill, HanaShapes.card)
    )
}
