package com.dradedex.agent.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.dradedex.agent.R
import com.dradedex.agent.ui.components.keepsKeyboard
import com.dradedex.agent.ui.theme.HanaColors
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType
import kotlin.math.roundToInt

/** Words of the page-bound conversations in the drawer. */
object PageAskCopy {
    /** The tag of a conversation that started from a web page. */
    const val WEB = "Web"
}

/** The small accent dot beside a label that has an update waiting. */
@Composable
internal fun UpdateDot() = Box(Modifier.size(6.dp).background(HanaTheme.colors.accent, CircleShape).testTag("update-dot"))

/**
 * A single-line field in the app's look: [placeholder] while empty, focus through
 * [focusRequester], kept clear of the keyboard when [bringIntoView], [onImeAction] on [imeAction].
 */
@Composable
internal fun StyledField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    placeholder: String,
    focusRequester: FocusRequester,
    bringIntoView: Boolean,
    imeAction: ImeAction,
    onImeAction: () -> Unit,
) {
    val colors = HanaTheme.colors
    val base = Modifier.fillMaxWidth().focusRequester(focusRequester).testTag("styled-field")
    BasicTextField(
        value,
        onValueChange,
        if (bringIntoView) keepsKeyboard(base) else base,
        textStyle = HanaType.body.copy(color = colors.ink),
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = imeAction),
        keyboardActions = KeyboardActions(onAny = { onImeAction() }),
        decorationBox = { inner ->
            Box(Modifier.clip(RoundedCornerShape(12.dp)).background(colors.fill).padding(horizontal = 12.dp, vertical = 10.dp)) {
                if (value.text.isEmpty()) Text(placeholder, color = colors.ink3, style = HanaType.body)
                inner()
            }
        },
    )
}

/**
 * The long-press menu of a drawer row, under the row's [anchor] (window px), lifting in with
 * [lift]: pin or unpin, rename, delete; a tap outside dismisses it.
 */
@Composable
internal fun ConversationMenu(
    row: DrawerConversation,
    anchor: Rect,
    lift: () -> Float,
    onPin: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = HanaTheme.colors
    val gap = with(LocalDensity.current) { 6.dp.toPx() }
    Popup(offset = IntOffset(anchor.left.roundToInt(), (anchor.bottom + gap).roundToInt()), onDismissRequest = onDismiss) {
        Column(
            Modifier.graphicsLayer {
                val l = lift()
                alpha = l
                translationY = (1f - l) * -gap
            }.widthIn(min = 160.dp).clip(RoundedCornerShape(14.dp)).background(colors.card).testTag("conversation-menu"),
        ) {
            @Composable
            fun Entry(text: String, tag: String, onClick: () -> Unit) = Text(
                text,
                Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp).testTag(tag),
                color = colors.ink,
                style = HanaType.body,
            )
            Entry(stringResource(if (row.pinned) R.string.unpin else R.string.pin), "menu-pin", onPin)
            Entry(stringResource(R.string.rename_conversation_title), "menu-rename", onRename)
            Entry(stringResource(R.string.drawer_delete_title), "menu-delete", onDelete)
        }
    }
}
