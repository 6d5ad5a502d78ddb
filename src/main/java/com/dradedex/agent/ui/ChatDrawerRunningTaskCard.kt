/*
 * Draws a drawer card for a conversation whose task is running: a top row with a pulsing dot, a
 * status label and an optional time, then a one-line title. The card records its own window bounds
 * on every layout pass and hands them to the long-press callback, so the caller can place UI
 * against the card. Long press is wired only when the conversation has an id. Tap is always gated
 * by the conversation's enabled flag.
 */
package com.dradedex.agent.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import com.dradedex.agent.R
import com.dradedex.agent.ui.components.cardSurface
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

private val ConversationTitle = HanaType.title.copy(
    fontWeight = FontWeight.Medium,
)

/**
 * Monospace gives every digit the same width, so a changing time string keeps a steady width at
 * the right of the row.
 */
private val ConversationTime = HanaType.sub.copy(
    fontFamily = FontFamily.Monospace,
)

@Composable
internal fun RunningTaskCard(
    conversation: DrawerConversation,
    onClick: (DrawerConversation) -> Unit,
    onLongPress: (DrawerConversation, Rect) -> Unit,
) {
    val colors = HanaTheme.colors
    // A non-null id selects the combinedClickable branch below, which adds the long-press actions.
    // Cards without an id only respond to taps.
    val isServer = conversation.id != null
    val haptic = LocalHapticFeedback.current
    // Starts as Rect.Zero until the first layout pass. It is rewritten on each layout, and the
    // long-press lambda reads it when the press happens, so it passes the latest bounds.
    var wrapperBounds by remember { mutableStateOf(Rect.Zero) }
    val cardShape = RoundedCornerShape(14.dp)
    // Pulsing halo around the running indicator dot.
    val pulseInfinite = rememberInfiniteTransition(label = "runningTaskPulse")
    // Runs from 1 to 1.4 over 1300 ms and then reverses, so one full grow-and-shrink cycle takes
    // 2600 ms. graphicsLayer scaling leaves layout untouched, so the 12 dp halo draws at up to
    // 16.8 dp and spills past its 14 dp parent box.
    val pulseScale by pulseInfinite.animateFloat(
        initialValue = 1f,
        targetValue = 1.4f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1300, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulseScale",
    )
    // Uses the same duration, easing and repeat mode as pulseScale, so both stay in step. The halo
    // is faintest (0.15) exactly when it is largest (1.4).
    val pulseAlpha by pulseInfinite.animateFloat(
        initialValue = 0.45f,
        targetValue = 0.15f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1300, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulseAlpha",
    )
    // Modifier order matters here. The first padding acts as an outer margin, so the recorded
    // bounds, surface, border and touch area all cover only the card itself. Clipping comes before
    // the click handlers so the ripple stays inside the rounded shape. The last padding insets the
    // content within the clickable area.
    val cardModifier: Modifier = Modifier
        .padding(horizontal = 12.dp, vertical = 4.dp)
        .fillMaxWidth()
        .onGloballyPositioned { coordinates ->
            wrapperBounds = Rect(
                offset = coordinates.positionInWindow(),
                size = coordinates.size.toSize(),
            )
        }
        .cardSurface(colors, cardShape)
        .border(0.8.dp, colors.accent.copy(alpha = 0.4f), cardShape)
        .clip(cardShape)
        .then(
            if (isServer) {
                // combinedClickable gets no enabled flag here, so long press still works on a
                // disabled card. Only the tap checks enabled.
                Modifier.combinedClickable(
                    onLongClickLabel = stringResource(R.string.drawer_actions),
                    onLongClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onLongPress(conversation, wrapperBounds)
                    },
                    onClick = {
                        if (conversation.enabled) onClick(conversation)
                    },
                )
            } else {
                // Here, enabled = false turns off tap handling entirely, and there is no
                // long-press action.
                Modifier.clickable(enabled = conversation.enabled) {
                    onClick(conversation)
                }
            },
        )
        .testTag("conversation-row")
        .padding(horizontal = 12.dp, vertical = 10.dp)

    Column(
        modifier = cardModifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Both children are centred, and the later child draws on top. The 6 dp solid dot
                // therefore sits over the middle of the pulsing 12 dp halo.
                Box(
                    modifier = Modifier.size(14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier
                            .size(12.dp)
                            .graphicsLayer {
                                scaleX = pulseScale
                                scaleY = pulseScale
                            }
                            .background(
                                colors.accentSoft.copy(
                                    alpha = pulseAlpha,
                                ),
                                CircleShape,
                            ),
                    )
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .background(colors.accent, CircleShape),
                    )
                }
                // An empty subtitle falls back to the localized running label.
                Text(
                    text = conversation.subtitle.ifEmpty { stringResource(R.string.drawer_running) },
                    color = colors.accent,
                    maxLines = 1,
                    style = HanaType.hint.copy(fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold),
                )
            }
            // The time text is omitted when the string is empty, and SpaceBetween then leaves the
            // status group alone at the start. With softWrap off, a long time stays on one line.
            if (conversation.time.isNotEmpty()) {
                Text(
                    text = conversation.time,
                    modifier = Modifier.testTag("conversation-time"),
                    color = colors.ink3,
                    softWrap = false,
                    maxLines = 1,
                    style = ConversationTime,
                )
            }
        }
        // The base style is Medium, and this overrides it to SemiBold. Long titles are cut to one
        // line with an ellipsis.
        Text(
            text = conversation.title,
            color = colors.ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = ConversationTitle.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}
