package com.dradedex.agent.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.record.RunStore
import com.dradedex.agent.ui.components.EmptyNote
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.components.PageScaffold
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Wording of the Source page. */
object SourceCopy {
    const val TITLE = "Source"
    const val ANSWER = "Answer"
    const val SEEN_IN = "Seen in"
    const val STEPS = "What Hana did"
    const val SCREENS = "Screens"
    const val NONE = "This answer has no recorded source."
}

/**
 * Where a run's answer came from, out of its [events]: the last place it looked at (an app's
 * package named through [appLabel]), the screens it saved and the steps it took. Null when the
 * run recorded none of them.
 */
fun evidenceSource(events: List<RunEvent>, appLabel: (String) -> String): EvidenceSource? {
    val screens = events.mapNotNull {
        when (it) {
            is RunEvent.Media -> it.mediaId
            is RunEvent.ToolResult -> it.screenshotId
            else -> null
        }
    }.distinct()
    val place = events.filterIsInstance<RunEvent.Media>().mapNotNull { it.place?.ifBlank { null } }.lastOrNull()
        ?.let { if (PACKAGE.matches(it)) appLabel(it) else it }
    val items = events.filterIsInstance<RunEvent.Activity>().filter { it.label.isNotBlank() }
        .map { if (it.effect == "failed") "${it.label} · ${ChatCopy.effectLabel(it.effect)}" else it.label }.distinct()
    if (screens.isEmpty() && place == null && items.isEmpty()) return null
    return EvidenceSource(place, screens, items)
}

private val PACKAGE = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+")

/**
 * The Source page's model: run [runId]'s evidence from [records], with the answer text
 * [legacyText] it stands behind; [appLabel] names apps by package.
 */
class SourceViewModel(
    private val records: RunStore,
    val runId: String?,
    val legacyText: String?,
    private val appLabel: (String) -> String,
) {
    /** The run's evidence, read off the main thread; null without a run or evidence. */
    suspend fun load(): EvidenceSource? {
        val id = runId ?: return null
        return withContext(Dispatchers.IO) { evidenceSource(records.events(id), appLabel) }
    }

    /** Saved screen [id] of the run, decoded; null when the file is gone. */
    suspend fun screen(id: Int): ImageBitmap? {
        val run = runId ?: return null
        return withContext(Dispatchers.IO) {
            records.screen(run, id)?.let { f -> runCatching { BitmapFactory.decodeFile(f.path)?.asImageBitmap() }.getOrNull() }
        }
    }
}

/** The Source page behind an answer: the answer, where it was seen, what Hana did and the screens. */
@Composable
fun SourceScreen(model: SourceViewModel, onBack: () -> Unit) {
    val c = HanaTheme.colors
    val loaded by produceState<Pair<Boolean, EvidenceSource?>>(false to null, model) { value = true to model.load() }
    PageScaffold(title = SourceCopy.TITLE, onBack = onBack, modifier = Modifier.testTag("source-screen")) {
        model.legacyText?.takeIf { it.isNotBlank() }?.let {
            GroupLabel(SourceCopy.ANSWER)
            Text(it, style = HanaType.body, color = c.ink, modifier = Modifier.padding(bottom = 12.dp))
        }
        val (done, source) = loaded
        if (done && source == null) EmptyNote(SourceCopy.NONE)
        source?.place?.let {
            GroupLabel(SourceCopy.SEEN_IN)
            Text(it, style = HanaType.body, color = c.ink, modifier = Modifier.testTag("source-place"))
        }
        if (source != null && source.items.isNotEmpty()) {
            GroupLabel(SourceCopy.STEPS)
            source.items.forEach { Text("\u2022 $it", style = HanaType.sub, color = c.ink2) }
        }
        if (source != null && source.screenshots.isNotEmpty()) {
            GroupLabel(SourceCopy.SCREENS)
            source.screenshots.forEach { id ->
                val image by produceState<ImageBitmap?>(null, model, id) { value = model.screen(id) }
                image?.let {
                    Image(it, null, Modifier.fillMaxWidth().padding(vertical = 4.dp), contentScale = ContentScale.FillWidth)
                }
            }
        }
    }
}
