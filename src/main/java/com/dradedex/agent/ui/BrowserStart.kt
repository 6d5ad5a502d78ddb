package com.dradedex.agent.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.dradedex.agent.browser.Favorite
import com.dradedex.agent.browser.RecentRow
import com.dradedex.agent.browser.SiteFace
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

/**
 * The browser's start page: the address field, the favorite sites (long press removes one) and
 * the recent pages (open again, or clear them all).
 */
@Composable
fun BrowserStart(
    favorites: List<Favorite>,
    recent: List<RecentRow>,
    face: (String) -> SiteFace,
    onBack: () -> Unit,
    onSubmit: (String) -> Unit,
    onOpen: (String) -> Unit,
    onJump: (Favorite) -> Unit,
    onRemoveFavorite: (Favorite) -> Unit,
    undeliverable: () -> Unit,
    onForgetRecent: () -> Unit,
    now: Long = System.currentTimeMillis(),
) {
    var input by rememberSaveable { mutableStateOf("") }
    val colors = HanaTheme.colors
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(HanaIcons.back, contentDescription = "Back") }
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.fillMaxWidth().testTag("browser-address"),
                placeholder = { Text("Search or type an address") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { onSubmit(input); input = "" }),
            )
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            for (site in favorites) {
                val f = face(site.host)
                Column(
                    Modifier.width(64.dp).testTag("favorite-${site.host}")
                        .combinedClickable(onClick = { onJump(site) }, onLongClick = { onRemoveFavorite(site) }),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    SiteTile(f, 48.dp, RoundedCornerShape(12.dp), initialLarge)
                    Text(f.name, style = HanaType.hint, color = colors.ink2, maxLines = 1)
                }
            }
            Column(
                Modifier.width(64.dp).clickable(onClick = undeliverable),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                SearchMini(HanaIcons.plus)
                Text("Add", style = HanaType.hint, color = colors.ink3)
            }
        }
        if (recent.isNotEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Recent", style = HanaType.bodyStrong, color = colors.ink, modifier = Modifier.weight(1f))
            TextButton(onClick = onForgetRecent, Modifier.testTag("recent-clear")) { Text("Clear") }
        }
        for (row in recent) {
            Row(
                Modifier.fillMaxWidth().testTag("recent-${row.item.url}").clickable { onOpen(row.item.url) },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                RecentCardSiteContent(row.item, face)
                Column(Modifier.weight(1f)) {
                    Text(row.title, style = HanaType.body, color = colors.ink, maxLines = 1)
                    RecentCardMeta(row.item, now, colors)
                }
            }
        }
    }
}
