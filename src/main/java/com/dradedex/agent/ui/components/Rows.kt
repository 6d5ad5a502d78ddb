package com.dradedex.agent.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dradedex.agent.ui.theme.HanaColors
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaShapes
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

/** Hairline between rows of a group card, indented past the icon tile when there is one. */
@Composable
fun RowDivider(indent: Dp = 16.dp) {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = indent)
            .height(0.5.dp)
            .background(HanaTheme.colors.hair)
    )
}

/**
 * One row of a group card: an optional icon in a toned tile, a title with an optional subtitle and
 * meta line, then the trailing content (a value, a switch, a chevron). Every row but the [first]
 * draws a hairline above itself. With [onClick] the whole row is tappable. [tint] recolours the
 * title and icon, e.g. bad for destructive rows; [highlighted] gives the row a soft accent
 * background. The icon sits in a tile of its [tone] unless [tile] is false.
 *
 * The other names of a parameter (leading / leadingIcon for icon, label / headline / leadingText
 * for title, sub / note / supporting / detail for subtitle, isFirst / divider / showDivider for
 * first, on for onClick, tileTone for tone, color / titleColor / destructive for tint, action /
 * rowValue for trailing) are the spellings the screens call it by; the first one given wins.
 */
@Composable
fun ListRow(
    icon: ImageVector? = null,
    title: String = "",
    subtitle: String? = null,
    first: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    tone: TileTone = TileTone.Neutral,
    tint: Color = Color.Unspecified,
    highlighted: Boolean = false,
    value: String? = null,
    meta: String? = null,
    metaTone: Color = Color.Unspecified,
    drill: Boolean = false,
    tile: Boolean = true,
    leading: ImageVector? = null,
    leadingIcon: ImageVector? = null,
    label: String? = null,
    headline: String? = null,
    leadingText: String? = null,
    sub: String? = null,
    note: String? = null,
    supporting: String? = null,
    detail: String? = null,
    isFirst: Boolean = false,
    divider: Boolean = false,
    showDivider: Boolean = false,
    on: (() -> Unit)? = null,
    tileTone: TileTone? = null,
    color: Color = Color.Unspecified,
    titleColor: Color = Color.Unspecified,
    destructive: Color = Color.Unspecified,
    action: (@Composable RowScope.() -> Unit)? = null,
    rowValue: (@Composable RowScope.() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    val c = HanaTheme.colors
    val rowIcon = icon ?: leading ?: leadingIcon
    val rowTitle = label ?: headline ?: leadingText ?: title
    val rowSubtitle = subtitle ?: sub ?: note ?: supporting ?: detail
    val isFirstRow = first || isFirst || divider || showDivider
    val click = onClick ?: on
    val rowTone = tileTone ?: tone
    val titleTint = listOf(tint, color, titleColor, destructive).firstOrNull { it.isSpecified }
    val end = trailing ?: action ?: rowValue

    Column(modifier.fillMaxWidth()) {
        if (!isFirstRow) RowDivider(if (rowIcon != null) 62.dp else 16.dp)
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (highlighted) Modifier.background(c.accentSoft) else Modifier)
                .then(if (click != null) Modifier.clickable(onClick = click) else Modifier)
                .heightIn(min = HanaTheme.touch.min)
                .padding(horizontal = 16.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (rowIcon != null && !tile) {
                Icon(rowIcon, contentDescription = null, modifier = Modifier.size(22.dp), tint = titleTint ?: c.ink2)
            } else if (rowIcon != null) {
                val (bg, fg) = rowTone.colors(c)
                Box(
                    Modifier.size(34.dp).background(bg, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(rowIcon, contentDescription = null, modifier = Modifier.size(18.dp), tint = titleTint ?: fg)
                }
            }
            Column(Modifier.weight(1f)) {
                Text(rowTitle, style = HanaType.body, color = titleTint ?: c.ink)
                if (!rowSubtitle.isNullOrEmpty()) {
                    Text(rowSubtitle, style = HanaType.caption, color = c.ink3, modifier = Modifier.padding(top = 2.dp))
                }
                if (!meta.isNullOrEmpty()) {
                    Text(
                        meta, style = HanaType.caption,
                        color = if (metaTone.isSpecified) metaTone else c.ink3,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
            if (value != null) RowValue(value)
            end?.invoke(this)
            if (drill) RowChevron()
        }
    }
}

/** The colour a [ValueTone] shows in. */
fun ValueTone.color(c: HanaColors): Color = when (this) {
    ValueTone.Plain -> c.ink3
    ValueTone.Ok -> c.ok
    ValueTone.Warn -> c.warn
    ValueTone.Bad -> c.bad
    ValueTone.Link -> c.accent
}

/** A row's trailing value text, coloured by its [tone]. [value] is another name for [text]. */
@Composable
fun RowValue(text: String = "", tone: ValueTone = ValueTone.Plain, value: String = text) {
    Text(
        value, style = HanaType.value, color = tone.color(HanaTheme.colors),
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

/** The small chevron that tells a row opens a page. */
@Composable
fun RowChevron() {
    Icon(HanaIcons.chevronRight, contentDescription = null, modifier = Modifier.size(20.dp), tint = HanaTheme.colors.ink3)
}

/** Buttons under a row, right-aligned, indented like the row's text. */
@Composable
fun RowActions(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** Small heading above a group card. */
@Composable
fun GroupLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text, style = HanaType.label, color = HanaTheme.colors.ink3,
        modifier = modifier.padding(start = 4.dp, top = 8.dp, bottom = 6.dp),
    )
}

/** Explanatory note under a group card, in [color] (ink3 unless a state colour is given). */
@Composable
fun FooterNote(text: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified) {
    Text(
        text, style = HanaType.hint,
        color = if (color.isSpecified) color else HanaTheme.colors.ink3,
        modifier = modifier.padding(start = 4.dp, end = 4.dp, bottom = 12.dp),
    )
}

/** Centred note for an empty list. */
@Composable
fun EmptyNote(text: String, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
        Text(text, style = HanaType.body, color = HanaTheme.colors.ink3)
    }
}

/** Rounded status label; its [tone] picks the soft background and strong text colours. */
@Composable
fun StatusPill(text: String, tone: PillTone = PillTone.Neutral, modifier: Modifier = Modifier) {
    val c = HanaTheme.colors
    val (bg, fg) = when (tone) {
        PillTone.Ok -> c.okSoft to c.ok
        PillTone.Warn -> c.warnSoft to c.warn
        PillTone.Neutral -> c.neutralSoft to c.ink2
        PillTone.Accent -> c.accentSoft to c.accent
    }
    Text(
        text, style = HanaType.caption, color = fg, maxLines = 1,
        modifier = modifier.background(bg, HanaShapes.pill).padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/** A model capability tag ("vision", "tools" ...), accented when it matters for the choice. */
@Composable
fun CapabilityTag(label: String, tone: TagTone = TagTone.Neutral, modifier: Modifier = Modifier) {
    val c = HanaTheme.colors
    val (bg, fg) = when (tone) {
        TagTone.Neutral -> c.fill to c.ink2
        TagTone.Accent -> c.accentSoft to c.accent
    }
    Text(
        label, style = HanaType.caption, color = fg,
        modifier = modifier.background(bg, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

/** One choice of a single-choice list, with an optional [detail] line. */
@Composable
fun RadioRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    detail: String? = null,
    first: Boolean = false,
    enabled: Boolean = true,
) {
    val c = HanaTheme.colors
    Column(Modifier.fillMaxWidth()) {
        if (!first) RowDivider(16.dp)
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled, onClick = onClick)
                .heightIn(min = HanaTheme.touch.min)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(label, style = HanaType.body, color = if (enabled) c.ink else c.ink3)
                if (!detail.isNullOrEmpty()) Text(detail, style = HanaType.caption, color = c.ink3)
            }
            RadioButton(selected = selected, onClick = null, enabled = enabled)
        }
    }
}

/**
 * A setting with a description and trailing control in a fixed-width slot. [withDivider] draws the
 * hairline under the row.
 */
@Composable
fun SettingRow(
    label: String,
    description: String? = null,
    withDivider: Boolean = false,
    trailing: @Composable () -> Unit = {},
    trailingWidth: Dp = Dp.Unspecified,
    onClick: (() -> Unit)? = null,
) {
    val c = HanaTheme.colors
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .heightIn(min = HanaTheme.touch.min)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(label, style = HanaType.body, color = c.ink)
                if (!description.isNullOrEmpty()) Text(description, style = HanaType.caption, color = c.ink3)
            }
            Box(
                if (trailingWidth != Dp.Unspecified) Modifier.width(trailingWidth) else Modifier,
                contentAlignment = Alignment.CenterEnd,
            ) { trailing() }
        }
        if (withDivider) RowDivider(16.dp)
    }
}

/** Labelled text input inside a group card; [mono] sets it in a monospace font. */
@Composable
fun InputRow(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    hint: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    mono: Boolean = false,
    modifier: Modifier = Modifier,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        placeholder = hint?.let { { Text(it, style = HanaType.hint) } },
        singleLine = true,
        textStyle = if (mono) TextStyle(fontFamily = FontFamily.Monospace) else HanaType.body,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).keepsKeyboard(),
    )
}

/** Step dots for a short flow: [count] dots, the [current] one (0-based) accented and wider. */
@Composable
fun ProgressDots(count: Int, current: Int, modifier: Modifier = Modifier) {
    val c = HanaTheme.colors
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        repeat(count) { i ->
            Box(
                Modifier
                    .height(6.dp)
                    .width(if (i == current) 18.dp else 6.dp)
                    .background(if (i <= current) c.accent else c.faint, CircleShape)
            )
        }
    }
}
