package com.dradedex.agent.ui

import android.content.ContentUris
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.dradedex.agent.ui.theme.HanaShapes
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Wording of attachments. */
object AttachCopy {
    const val GONE = "This file is no longer there"
    const val FILES = "Files"
}

/** An image the chat shows small: one the user [Picked] (a content uri) or one already [Sent] into a workspace. */
sealed class AttachImage {
    data class Picked(val uri: String) : AttachImage()
    data class Sent(val conversationId: String, val path: String) : AttachImage()
}

/** Small images of attachments: [cached] answers at once, [load] decodes. */
interface AttachImages {
    fun cached(image: AttachImage, px: Int): ImageBitmap?
    suspend fun load(image: AttachImage, px: Int): ImageBitmap?

    /** [bytes] decoded with the largest power-of-two step that keeps both sides at least [px]. */
    fun decodeSmall(bytes: ByteArray, px: Int): ImageBitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= px && bounds.outHeight / (sample * 2) >= px) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)?.asImageBitmap()
    }
}

/**
 * A message the user sent with files: its [text] and the [items] imported for it, as the chat
 * writes them ("[Attached: path]" lines after the words).
 */
data class AttachmentMessage(val text: String, val items: List<Item>) {
    data class Item(val path: String) {
        val name: String get() = path.substringAfterLast('/')
    }

    companion object {
        private val LINE = Regex("^\\[Attached: (.+)]$")

        fun parse(raw: String): AttachmentMessage {
            val lines = raw.lines()
            val items = lines.mapNotNull { LINE.find(it.trim())?.groupValues?.get(1) }.map(::Item)
            if (items.isEmpty()) return AttachmentMessage(raw, emptyList())
            val text = lines.filter { LINE.find(it.trim()) == null }.joinToString("\n").trim()
            return AttachmentMessage(text, items)
        }
    }
}

/** The attach panel's selection order. */
object AttachTray {
    /** 1-based place of [uri] among the [selected] files, or null when it is not selected. */
    fun order(selected: List<Uri>, uri: Uri): Int? = selected.indexOf(uri).takeIf { it >= 0 }?.plus(1)
}

/** What the attach panel's buttons do: stage the picked uris. */
internal typealias AttachPanelFirstFunction = AttachAction

/** What a recent cell does: stage or unstage one file. */
internal typealias AttachPanelSecondFunction = ToggleAttachmentAction

/**
 * The attach panel: a button to pick files through the system picker, then the newest photos of
 * the phone, each staged or unstaged with a tap and numbered in the order it was picked.
 */
@Composable
fun AttachPanelHost(
    attachments: List<PendingAttachment>,
    onPick: (List<String>) -> Unit,
    onToggle: (PendingAttachment) -> Boolean,
) {
    val context = LocalContext.current
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) onPick(uris.map { it.toString() })
    }
    // Photos taken while the app was away show when it comes back.
    val resumed = remember { mutableIntStateOf(0) }
    LifecycleResumeEffect(Unit) {
        resumed.intValue++
        AttachPanelHostPauseOrDispose(this)
    }
    val recent by produceState(emptyList<PendingAttachment>(), resumed.intValue) { value = recentImages(context) }
    val selected = attachments.map { it.uri }
    LazyVerticalGrid(GridCells.Fixed(4), Modifier.fillMaxWidth().height(200.dp)) {
        item(key = "files") {
            Box(
                Modifier.aspectRatio(1f).padding(2.dp).background(HanaTheme.colors.fill, HanaShapes.card)
                    .clickable { picker.launch(arrayOf("*/*")) }.testTag("attach-files"),
                contentAlignment = Alignment.Center,
            ) { Text(AttachCopy.FILES, style = HanaType.label, color = HanaTheme.colors.ink) }
        }
        recentAttachmentItems(recent, selected) { onToggle(it) }
    }
}

/** The newest photos of the phone, described for the composer. */
private suspend fun recentImages(context: Context): List<PendingAttachment> = withContext(Dispatchers.IO) {
    runCatching {
        val columns = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE)
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
            "${MediaStore.Images.Media.DATE_ADDED} DESC",
        )?.use { c ->
            buildList {
                while (c.moveToNext() && size < RECENT_LIMIT) {
                    val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0))
                    add(PendingAttachment(uri, c.getString(1) ?: uri.toString(), c.getString(2), if (c.isNull(3)) null else c.getLong(3)))
                }
            }
        }.orEmpty()
    }.getOrDefault(emptyList())
}

private const val RECENT_LIMIT = 24

/** One recent photo of the attach panel, with its place in the selection ([order], null when unselected). */
@Composable
fun RecentCell(attachment: PendingAttachment, order: Int?, onClick: () -> Unit) {
    val context = LocalContext.current
    val px = with(LocalDensity.current) { 96.dp.roundToPx() }
    val images = remember(context) { StoredAttachImages(context.applicationContext) }
    val image = AttachImage.Picked(attachment.uri.toString())
    val bitmap by produceState(images.cached(image, px), image, px) { value = value ?: images.load(image, px) }
    Box(
        Modifier.aspectRatio(1f).padding(2.dp).background(HanaTheme.colors.fill, HanaShapes.card)
            .clickable(onClick = onClick).testTag("recent-${attachment.name}"),
        contentAlignment = Alignment.TopEnd,
    ) {
        bitmap?.let { Image(it, attachment.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        order?.let {
            Text(
                "$it",
                style = HanaType.label,
                color = HanaTheme.colors.onAccent,
                modifier = Modifier.padding(4.dp).background(HanaTheme.colors.accent, HanaShapes.pill).padding(horizontal = 6.dp),
            )
        }
    }
}
