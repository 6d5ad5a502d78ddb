package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradedex.agent.browser.SiteFace

/**
 * The page's "more" menu: find in page, copy the link, open in another browser, add or remove
 * the site as a favorite, and switch between the mobile and the desktop site. Each choice closes it.
 */
@Composable
fun BrowserMoreSheet(
    host: SiteFace?,
    site: String?,
    favorite: Boolean,
    desktop: Boolean,
    onDismiss: () -> Unit,
    onFind: () -> Unit,
    onCopy: () -> Unit,
    onOutside: () -> Unit,
    onToggleFavorite: () -> Unit,
    onDesktop: () -> Unit,
) {
    fun pick(action: () -> Unit): () -> Unit = { onDismiss(); action() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (host != null) {
                    SiteTile(host, 24.dp, miniShape, initialSmall)
                    Spacer(Modifier.width(8.dp))
                }
                Text(host?.name ?: site ?: "Page")
            }
        },
        text = {
            Column {
                TextButton(onClick = pick(onFind)) { Text("Find in page") }
                TextButton(onClick = pick(onCopy)) { Text("Copy link") }
                TextButton(onClick = pick(onOutside)) { Text("Open in another browser") }
                if (site != null) TextButton(onClick = pick(onToggleFavorite)) {
                    Text(if (favorite) "Remove from favorites" else "Add to favorites")
                }
                TextButton(onClick = pick(onDesktop)) { Text(if (desktop) "Mobile site" else "Desktop site") }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
