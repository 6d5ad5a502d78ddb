package com.dradedex.agent.capsule

import android.graphics.Bitmap
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType
import kotlin.jvm.internal.Ref

/**
 * The card's typed input: whether it is [open], the [draft] and an attached [screen]. Closing the
 * card keeps the draft and the screen ([collapsed]); spoken words replace the draft.
 */
data class CardInputUi(
    val open: Boolean = false,
    val draft: String = "",
    val screen: PendingScreen? = null,
) {
    fun collapsed(): CardInputUi = copy(open = false)

    fun withSpoken(text: String): CardInputUi = copy(draft = text)
}

/**
 * Grows the content in from [origin] while [visible], and shrinks it away when not: [onShown] once
 * it is fully in, [onGone] once it is fully out.
 */
@Composable
fun OverlayMotion(
    visible: Boolean,
    origin: (Size) -> TransformOrigin,
    onGone: () -> Unit,
    onShown: () -> Unit = {},
    content: @Composable () -> Unit,
) {
    val progress = remember { Animatable(0f) }
    val off = com.dradedex.agent.ui.theme.animationsOff(androidx.compose.ui.platform.LocalContext.current)
    LaunchedEffect(visible) {
        val target = if (visible) 1f else 0f
        if (off) progress.snapTo(target) else progress.animateTo(target, tween(if (visible) 220 else 160))
        if (visible) onShown() else onGone()
    }
    Box(
        Modifier.graphicsLayer {
            val p = progress.value
            transformOrigin = origin(size)
            scaleX = 0.6f + 0.4f * p
            scaleY = 0.6f + 0.4f * p
            alpha = p
        },
    ) { content() }
}

/** The expanded card: what the run needs, the chat, or the kept page, with the typed input. */
@Composable
fun CapsuleCard(
    view: CardView,
    pipLive: Bitmap?,
    zoomed: Boolean,
    actions: CardActions,
    elapsed: @Composable (Long?) -> String?,
    ui: CardInputUi,
    thread: ChatThread?,
    maxHeight: Dp,
    onHandle: (android.graphics.Rect) -> Unit,
) {
    val colors = HanaTheme.colors
    Column(
        Modifier.padding(12.dp).fillMaxWidth().heightIn(max = maxHeight).clip(RoundedCornerShape(20.dp))
            .background(colors.card).testTag("capsule-card"),
    ) {
        // The handle strip is where the card is dragged; its window bounds go to the overlay.
        Box(
            Modifier.fillMaxWidth().height(22.dp).onGloballyPositioned {
                val b = it.boundsInWindow()
                onHandle(android.graphics.Rect(b.left.toInt(), b.top.toInt(), b.right.toInt(), b.bottom.toInt()))
            },
            contentAlignment = Alignment.Center,
        ) { Box(Modifier.width(36.dp).height(4.dp).background(colors.hair, RoundedCornerShape(2.dp))) }
        when (view) {
            is CardView.Detail -> DetailCard(view, pipLive, zoomed, actions, elapsed(view.run.since), ui)
            is CardView.Chat -> CapsuleCardContent(
                view, thread, actions,
                { title -> Text(title ?: CardCopy.NEW_CHAT, color = colors.ink, style = HanaType.label, maxLines = 1) },
                maxHeight.value, Modifier, { CardInput(CapsuleCards.input(view)?.kind, ui, actions) },
            )
            is CardView.Kept -> {
                CardTitle(view.page.page.title.ifEmpty { view.page.page.url }, null, actions)
                Preview(pipLive, zoomed, actions)
                CardButtons(CardCopy.COLLAPSE to KeptCardCloseAction(actions))
                CardInput(CardInputKind.Start, ui, actions)
            }
        }
    }
}

/**
 * The chat card: [navTitle] names the conversation, then the thread (earlier turns on demand) and
 * the [tab] under it, within [maxHeight] dp.
 */
@Composable
fun CapsuleCardContent(
    chat: CardView.Chat,
    thread: ChatThread?,
    actions: CardActions,
    navTitle: @Composable (String?) -> Unit,
    maxHeight: Float,
    modifier: Modifier = Modifier,
    tab: @Composable () -> Unit,
) {
    val colors = HanaTheme.colors
    Column(modifier.heightIn(max = maxHeight.dp).padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { navTitle(thread?.title ?: chat.title) }
            chat.target?.let { id -> CardLink(CardCopy.BACK_TO_HANA) { actions.openHana(id) } }
            CardLink(CardCopy.COLLAPSE, actions::collapse)
        }
        // A chat that may resume the last conversation offers a fresh one instead, and back.
        if (chat.target != null && chat.run == null) {
            CardLink(if (chat.fresh) CardCopy.CONTINUE_LAST else CardCopy.NEW_CHAT) { actions.freshChat(!chat.fresh) }
        }
        // The list follows its end while the user has not scrolled away from it, also as the last answer grows.
        val list = rememberLazyListState()
        val following = remember { mutableStateOf(true) }
        val lastLength by rememberUpdatedState(
            when (val last = thread?.items?.lastOrNull()) {
                is ThreadItem.User -> last.text.length
                is ThreadItem.Answer -> last.text.length
                is ThreadItem.Note -> last.text.length
                null -> 0
            },
        )
        LaunchedEffect(list) {
            snapshotFlow { list.isScrollInProgress to !list.canScrollForward }.collect(ThreadListFollowCollector(Ref.BooleanRef(), following))
        }
        LaunchedEffect(list) {
            snapshotFlow { list.layoutInfo.totalItemsCount to lastLength }
                .collect(ThreadListScrollCollector(list, following))
        }
        BoxWithConstraints(Modifier.weight(1f, fill = false)) {
            val width = maxWidth.value
            LazyColumn(Modifier.testTag("capsule-thread"), list) {
                if (thread?.more == true) item { CardLink(CardCopy.SEE_PROCESS, actions::loadEarlier) }
                items(thread?.items.orEmpty(), key = { it.key }) { item ->
                    when (item) {
                        is ThreadItem.User -> Column(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalAlignment = Alignment.End) {
                            ThreadBubbleText(width, colors)(item.text)
                            item.note?.let { Text(it, color = colors.ink3, style = HanaType.hint) }
                        }
                        is ThreadItem.Answer -> Text(
                            if (item.streaming) item.text + " …" else item.text,
                            Modifier.padding(vertical = 3.dp),
                            color = colors.ink,
                            style = Body,
                        )
                        is ThreadItem.Note -> Text(item.text, Modifier.padding(vertical = 3.dp), color = colors.ink3, style = Step)
                    }
                }
            }
        }
        tab()
    }
}

@Composable
private fun ColumnScope.DetailCard(
    view: CardView.Detail,
    pipLive: Bitmap?,
    zoomed: Boolean,
    actions: CardActions,
    since: String?,
    ui: CardInputUi,
) {
    val colors = HanaTheme.colors
    val key = view.run.run.key
    CardTitle(view.run.text, since, actions, view.run.run.conversationId)
    if (view.run.ahead > 0 || view.run.behind > 0) {
        Text("${view.run.ahead} · ${view.run.behind}", Modifier.padding(horizontal = 12.dp), color = colors.ink3, style = HanaType.hint)
    }
    if (CapsuleCards.showsScreen(view.content)) Preview(pipLive, zoomed, actions)
    val body: @Composable (String) -> Unit = { Text(it, Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = colors.ink2, style = Step) }
    when (val c = view.content) {
        is CardContent.Working -> {
            c.steps.takeLast(4).forEach { body(it) }
            CardButtons(CardCopy.STOP to { actions.stop(key) })
        }
        is CardContent.Result -> CardButtons(CardCopy.BACK_TO_HANA to { actions.openHana(view.run.run.conversationId) })
        is CardContent.Question -> {
            body(c.prompt)
            CardButtons(*c.options.map { o -> o to { actions.answer(key, o) } }.toTypedArray())
        }
        is CardContent.Held -> {
            body(c.why)
            if (c.resumable) CardButtons(CardCopy.RESUME to { actions.resume(key) }, CardCopy.STOP to { actions.stop(key) })
            else CardButtons(CardCopy.STOP to { actions.stop(key) })
        }
        is CardContent.Confirm -> {
            body(c.title)
            if (c.body.isNotEmpty()) body(c.body)
            CardButtons(CardCopy.APPROVE_ONCE_ONLY to { actions.approve(key, c.key) }, CardCopy.DECLINE to { actions.decline(key, c.key) })
        }
        is CardContent.Takeover -> {
            body(c.need)
            if (c.body.isNotEmpty()) body(c.body)
            c.queueLine?.let { body(it) }
            if (c.canTakeOver) CardButtons(CardCopy.TAKE_OVER to { actions.takeOver(key) }, CardCopy.STOP to { actions.stop(key) })
            else CardButtons(CardCopy.STOP to { actions.stop(key) })
        }
    }
    CardInput(CapsuleCards.input(view)?.kind, ui, actions)
}

@Composable
private fun CardTitle(text: String, since: String?, actions: CardActions, conversationId: String? = null) {
    val colors = HanaTheme.colors
    Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), color = colors.ink, style = HanaType.label, maxLines = 2, overflow = TextOverflow.Ellipsis)
        since?.let { Text(it, Modifier.padding(horizontal = 6.dp), color = colors.ink3, style = HanaType.hint) }
        conversationId?.let { id -> CardLink(CardCopy.BACK_TO_HANA) { actions.openHana(id) } }
        CardLink(CardCopy.COLLAPSE, actions::collapse)
    }
}

/** The agent's live screen; tapping it zooms in and out. */
@Composable
private fun Preview(pipLive: Bitmap?, zoomed: Boolean, actions: CardActions) {
    pipLive ?: return
    Image(
        pipLive.asImageBitmap(),
        contentDescription = if (zoomed) CardCopy.ZOOMED else CardCopy.ZOOM_HINT,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
            .fillMaxWidth(if (zoomed) 1f else 0.5f)
            .aspectRatio(pipLive.width.toFloat() / pipLive.height.coerceAtLeast(1))
            .clip(RoundedCornerShape(10.dp))
            .clickable { actions.zoom(!zoomed) }
            .testTag("capsule-preview"),
    )
}

@Composable
private fun CardLink(text: String, onClick: () -> Unit) {
    Text(text, Modifier.clickable(onClick = onClick).padding(6.dp), color = HanaTheme.colors.accent, style = HanaType.hint)
}

@Composable
private fun CardButtons(vararg buttons: Pair<String, () -> Unit>) {
    val colors = HanaTheme.colors
    Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        buttons.forEach { (text, onClick) ->
            Text(
                text,
                Modifier.clip(RoundedCornerShape(14.dp)).background(colors.fill).clickable(onClick = onClick)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = colors.ink,
                style = HanaType.label,
            )
        }
    }
}

/**
 * The typed input of a card that takes [kind] of input (none: no input). Closed it is a single
 * tap target; open it shows the draft, the attached screen, and send.
 */
@Composable
private fun CardInput(kind: CardInputKind?, ui: CardInputUi, actions: CardActions) {
    kind ?: return
    val colors = HanaTheme.colors
    Row(
        Modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(16.dp)).background(colors.fill)
            .clickable(enabled = !ui.open, onClick = actions::openInput).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ui.screen?.thumb?.let {
            Image(it, CardCopy.SCREEN_LABEL, Modifier.size(28.dp).clip(RoundedCornerShape(4.dp)).clickable(onClick = actions::dropScreen))
        }
        if (ui.open) {
            BasicTextField(ui.draft, actions::draft, Modifier.weight(1f).testTag("capsule-input"), textStyle = Body.copy(color = colors.ink))
        } else {
            Text(ui.draft.ifEmpty { CardCopy.SEND }, Modifier.weight(1f), color = colors.ink3, style = Body, maxLines = 1)
        }
        if (ui.screen == null) CardLink(CardCopy.SCREEN, actions::captureScreen)
        if (ui.open) CardLink(CardCopy.SEND, actions::send)
    }
}

/**
 * The voice panel over the screen while the user talks from the capsule: what is heard so far,
 * and the cancel and edit targets the finger is dropped on (their screen bounds go to [talk]).
 * [top]..[bottom] is the pill's band, [insetTop] and [insetBottom] the system bars.
 */
@Composable
fun CapsuleVoicePanel(talk: CapsuleTalk, top: Int, bottom: Int, insetTop: Int, insetBottom: Int) {
    val colors = HanaTheme.colors
    val state by talk.hold.state.collectAsState()
    val heard = when (val s = state) {
        is com.dradedex.agent.voice.HoldToTalk.State.Listening -> s.partial
        is com.dradedex.agent.voice.HoldToTalk.State.Converting -> s.partial
        is com.dradedex.agent.voice.HoldToTalk.State.Done -> s.text
        else -> ""
    }
    val density = androidx.compose.ui.platform.LocalDensity.current
    Column(
        Modifier.fillMaxWidth().padding(top = with(density) { maxOf(bottom, top, insetTop).toDp() } + 8.dp, bottom = with(density) { insetBottom.toDp() })
            .testTag("capsule-voice"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            Modifier.padding(horizontal = 24.dp).clip(RoundedCornerShape(20.dp)).background(colors.card).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(talk.title, color = colors.ink, style = HanaType.label)
            if (talk.engine.isNotEmpty()) Text(talk.engine, color = colors.ink3, style = HanaType.hint)
            Text(heard, color = colors.ink2, style = Body)
        }
        if (talk.byTouch && !talk.released) {
            Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                val target: @Composable (String, CapsuleVoice.Drop, (androidx.compose.ui.geometry.Rect) -> Unit) -> Unit = { text, drop, report ->
                    Text(
                        text,
                        Modifier.onGloballyPositioned { report(it.boundsInWindow()) }
                            .clip(RoundedCornerShape(18.dp))
                            .background(if (talk.aim == drop) colors.accentSoft else colors.fill)
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        color = colors.ink,
                        style = HanaType.label,
                    )
                }
                target(com.dradedex.agent.i18n.tr(com.dradedex.agent.R.string.cancel), CapsuleVoice.Drop.Cancel) { talk.cancelAt = it }
                target(com.dradedex.agent.i18n.tr(com.dradedex.agent.R.string.edit_it), CapsuleVoice.Drop.Edit) { talk.editAt = it }
            }
        }
    }
}
