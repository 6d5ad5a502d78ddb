package com.dradedex.agent.ui

import android.net.Uri
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.remember

/**
 * Recent-attachment cells of the attach panel grid: each cell shows its selection order
 * and toggles its attachment when tapped.
 */
internal fun LazyGridScope.recentAttachmentItems(
    attachments: List<PendingAttachment>,
    selected: List<Uri>,
    onToggle: (PendingAttachment) -> Unit,
) {
    items(attachments) { attachment ->
        val order = AttachTray.order(selected, attachment.uri)
        // Keyed on onToggle and attachment, so a cell keeps the same click lambda across
        // recompositions until either changes.
        val onClick = remember(onToggle, attachment) { { onToggle(attachment) } }
        RecentCell(attachment, order, onClick)
    }
}
