package com.dradedex.agent.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dradedex.agent.core.agent.QuoteMessage
import com.dradedex.agent.task.SteerNote
import com.dradedex.agent.task.SteerState
import com.dradedex.agent.ui.theme.HanaColors
import com.dradedex.agent.ui.theme.HanaMotion
import com.dradedex.agent.ui.theme.HanaShapes
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** A long-pressed message: its list [key], whose words they are and the words. */
data class MessageTarget(val key: String, val from: QuoteMessage.From, val text: String)

/**
 * How a message reaches the chat's long-press menu: [open] it on a message; [selecting] is the key
 * of the message whose text is selectable now, [endSelect] ends that.
 */
class MessageMenuHost(
    val selecting: String?,
    val open: (MessageTarget) -> Unit,
    val endSelect: () -> Unit,
)

/** The chat list's menu host; null outside the chat, where messages have no menu. */
val LocalMessageMenu = compositionLocalOf<MessageMenuHost?> { null }

/** Wording of the message menu. */
object MessageMenuCopy {
    const val REPLY = "Reply"
    const val SELECT = "Select text"
    const val COPY = "Copy"
    const val COPIED = "Copied"
    const val EDIT_STEER = "Edit"
    const val WITHDRAW_STEER = "Withdraw"
    const val DONE = "Done"
}

/** The list key of the steer message [id]. */
fun steerKey(id: String): String = "steer:$id"

/** The steer behind the message [key] that the run has not taken yet, or null. */
fun withdrawableSteer(exchanges: List<Exchange>, key: String): SteerNote? =
    exchanges.lastOrNull()?.takeIf { it.live }?.steers
        ?.firstOrNull { steerKey(it.id) == key && it.state == SteerState.Pending && !it.remote }

/** A steer can be edited back into the composer when it holds only typed words (no quote or files). */
fun editableSteer(text: String): Boolean = QuoteMessage.words(text) == text && "[Attached:" !in text

/** Puts [text] on the clipboard and says so. */
fun copyMessage(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("message", text))
    Toast.makeText(context, MessageMenuCopy.COPIED, Toast.LENGTH_SHORT).show()
}

/**
 * Runs the menu action, then settles the lift back to zero (140ms, or a snap under reduce motion)
 * and closes the menu once the settle ends.
 */
internal fun closeMenu(
    scope: CoroutineScope,
    reduceMotion: Boolean,
    lift: Animatable<Float, AnimationVector1D>,
    menu: MutableState<MessageTarget?>,
    onDone: () -> Unit = {},
) {
    onDone()
    scope.launch {
        if (!reduceMotion) lift.animateTo(0f, tween(durationMillis = 140, easing = HanaMotion.decelerate))
        else lift.snapTo(0f)
        menu.value = null
    }
}

/**
 * One message of the chat: long-press opens the menu on it (through [LocalMessageMenu]); while it
 * is the selecting message its text is selectable and [actions] show under it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageArea(
    metaKey: String,
    who: QuoteMessage.From,
    body: String,
    actionsTag: String,
    modifier: Modifier = Modifier,
    actions: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    val host = LocalMessageMenu.current
    val selecting = host?.selecting == metaKey
    Column(horizontalAlignment = if (who == QuoteMessage.From.You) Alignment.End else Alignment.Start) {
        val press = if (host != null && !selecting) {
            Modifier.combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {},
                onLongClick = { host.open(MessageTarget(metaKey, who, body)) },
            )
        } else Modifier
        Box(modifier.testTag("message-$metaKey").then(press)) {
            if (selecting) SelectionContainer { content() } else content()
        }
        if (selecting) {
            Row(
                Modifier.padding(top = 4.dp).testTag(actionsTag),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                actions()
                Link(MessageMenuCopy.DONE) { host?.endSelect?.invoke() }
            }
        }
    }
}

/** A message drawn on [shape] in [color], padded like a bubble. */
@Composable
fun LiftedMessage(shape: Shape, color: Color, content: @Composable () -> Unit) {
    Box(Modifier.background(color, shape)) { content() }
}

/** The words of the user's bubble. */
@Composable
fun UserBubbleText(words: String) {
    Box(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
        Text(words, color = HanaTheme.colors.onAccent, style = HanaType.body)
    }
}

/** What a selected user bubble offers: copy its words. */
@Composable
fun UserBubbleActions(colors: HanaColors, words: String) {
    val context = LocalContext.current
    Text(
        MessageMenuCopy.COPY,
        color = colors.accent,
        style = HanaType.label,
        modifier = Modifier.clickable { copyMessage(context, words) }.testTag("copy-selected"),
    )
}

/** A small tappable word in the accent colour. */
@Composable
fun Link(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Text(
        text,
        color = HanaTheme.colors.accent,
        style = HanaType.label,
        modifier = modifier.clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 4.dp),
    )
}

/**
 * The long-press menu over the chat: the message lifted over a dimmed scrim ([lift] 0 to 1) with
 * reply, select and copy, and for a steer the run has not taken yet, edit and withdraw.
 */
@Composable
fun MessageMenu(
    target: MessageTarget,
    lift: () -> Float,
    onReply: () -> Unit,
    onSelect: () -> Unit,
    onCopy: () -> Unit,
    onDismiss: () -> Unit,
    onEditSteer: (() -> Unit)?,
    onWithdrawSteer: (() -> Unit)?,
) {
    val c = HanaTheme.colors
    Box(
        Modifier.fillMaxSize()
            .graphicsLayer { alpha = lift().coerceIn(0f, 1f) }
            .background(Color.Black.copy(alpha = 0.3f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss)
            .testTag("message-menu"),
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier.widthIn(max = 320.dp).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            val mine = target.from == QuoteMessage.From.You
            Box(
                Modifier.fillMaxWidth().padding(bottom = 12.dp),
                contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart,
            ) {
                if (mine) UserBubbleContent(c, target.text)()
                else LiftedMessage(HanaShapes.userBubble, c.card) {
                    Text(target.text, Modifier.padding(horizontal = 14.dp, vertical = 10.dp), color = c.ink, style = HanaType.body, maxLines = 8)
                }
            }
            Column(Modifier.fillMaxWidth().background(c.card, HanaShapes.card).padding(vertical = 4.dp)) {
                MenuItem(MessageMenuCopy.REPLY, "menu-reply", onReply)
                MenuItem(MessageMenuCopy.SELECT, "menu-select", onSelect)
                MenuItem(MessageMenuCopy.COPY, "menu-copy", onCopy)
                onEditSteer?.let { MenuItem(MessageMenuCopy.EDIT_STEER, "menu-edit-steer", it) }
                onWithdrawSteer?.let { MenuItem(MessageMenuCopy.WITHDRAW_STEER, "menu-withdraw-steer", it) }
            }
        }
    }
}

@Composable
private fun MenuItem(text: String, tag: String, onClick: () -> Unit) {
    Text(
        text,
        color = HanaTheme.colors.ink,
        style = HanaType.body,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp).testTag(tag),
    )
}
