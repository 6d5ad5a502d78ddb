package com.dradedex.agent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dradedex.agent.browser.SiteLooks
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

/**
 * Over the page while a question about it is being asked: the site ([faviconLabel], its tile
 * coloured from [faviconSeed]), the passage asked about and the questions sent.
 */
@Composable
fun PageAskOverlay(chat: PageChat, faviconLabel: String, faviconSeed: String) {
    if (!chat.open && chat.sent.isEmpty()) return
    val colors = HanaTheme.colors
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.BottomCenter) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(colors.card).padding(12.dp).testTag("page-ask-overlay"),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val face = SiteLooks.faceOf(faviconSeed.ifBlank { faviconLabel }, emptyMap()) {}.copy(name = faviconLabel)
                SiteTile(face, 24.dp, miniShape, initialSmall)
                Spacer(Modifier.width(8.dp))
                Text(faviconLabel, style = HanaType.bodyStrong, color = colors.ink, modifier = Modifier.weight(1f), maxLines = 1)
                TextButton(onClick = TouchPageChat(chat)) { Text("Hide") }
            }
            chat.quote?.let { Text("“$it”", style = HanaType.hint, color = colors.ink2, maxLines = 4) }
            for (q in chat.sent) Text(q, style = HanaType.body, color = colors.ink)
        }
    }
}
