package com.dradedex.agent.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.task.TaskCenterState
import com.dradedex.agent.task.TaskRun
import com.dradedex.agent.ui.components.EmptyNote
import com.dradedex.agent.ui.components.FooterNote
import com.dradedex.agent.ui.components.HanaCard
import com.dradedex.agent.ui.components.PillTone
import com.dradedex.agent.ui.components.StatusPill
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

/** The screens page row of [run] in [state]. */
fun screenRow(run: TaskRun, state: TaskState, displayId: Int, web: Boolean, acted: Int): ScreenRow =
    ScreenRow(
        key = run.key,
        conversationId = run.conversationId,
        goal = run.goal,
        displayId = displayId,
        state = state,
        foreground = (state as? TaskState.WaitingConfirmation)?.foregroundApp ?: run.phoneSide.element?.screen?.let { it.target.value?.packageName ?: it.accessPackages().lastOrNull() },
        web = web,
        acted = acted,
    )

/**
 * The running tasks, each with where it works and how it stands; a preview shows the task's own
 * screen, and a tap opens its conversation through [onOpen].
 */
@Composable
fun ScreensScreen(taskState: TaskCenterState, onBack: () -> Unit, onOpen: (String) -> Unit) {
    val runs by taskState.runs.collectAsState()
    PageScaffoldFor(ScreensCopy.TITLE, onBack) {
        if (runs.isEmpty()) EmptyNote(ScreensCopy.EMPTY)
        runs.forEach { run -> ScreenCard(run, onOpen) }
        if (runs.isNotEmpty()) FooterNote(ScreensCopy.NOTE)
    }
}

@Composable
private fun PageScaffoldFor(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    com.dradedex.agent.ui.components.PageScaffold(title = title, onBack = onBack, modifier = Modifier.testTag("screens-screen")) {
        content()
    }
}

@Composable
private fun ScreenCard(run: TaskRun, onOpen: (String) -> Unit) {
    val state by run.state.collectAsState()
    val displayId by run.displayId.collectAsState()
    val web by run.webOpen.collectAsState()
    val acts by run.activities.collectAsState()
    val frame by run.frames.collectAsState()
    val row = screenRow(run, state, displayId, web, acts.size)
    var preview by remember(run.key) { mutableStateOf(false) }
    val c = HanaTheme.colors
    HanaCard(Modifier.padding(vertical = 6.dp).clickable { onOpen(row.conversationId) }.testTag("screen-${row.key}")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(ChatCopy.plainTitle(row.goal), style = HanaType.bodyStrong, color = c.ink, maxLines = 2)
                Text(ScreensCopy.place(row), style = HanaType.sub, color = c.ink2)
            }
            StatusPill(ScreensCopy.state(row.state), if (row.state is TaskState.Running) PillTone.Accent else PillTone.Neutral)
        }
        frame?.let { bitmap ->
            Text(
                if (preview) ScreensCopy.HIDE_PREVIEW else ScreensCopy.PREVIEW,
                style = HanaType.label, color = c.accent,
                modifier = Modifier.padding(top = 8.dp).clickable { preview = !preview },
            )
            if (preview) {
                Image(bitmap.asImageBitmap(), null, Modifier.fillMaxWidth().height(320.dp).padding(top = 8.dp), contentScale = ContentScale.Fit)
            }
        }
    }
}

/** A user screen's image [bytes] decoded small enough for a thumbnail (about 480 px on the short side). */
internal fun screenThumbnail(bytes: ByteArray): androidx.compose.ui.graphics.ImageBitmap? {
    val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
    android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= THUMB_PX) sample *= 2
    val options = android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
    return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.asImageBitmap()
}

private const val THUMB_PX = 480
