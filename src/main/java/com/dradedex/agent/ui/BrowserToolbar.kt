package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import com.dradedex.agent.browser.UserBrowser
import com.dradedex.agent.ui.theme.HanaIcons

/** The page's toolbar: back, forward, reload, share and more. */
@Composable
fun BrowserToolbar(
    page: UserBrowser.Page,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onReload: () -> Unit,
    onShare: () -> Unit,
    onMore: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
        IconButton(onClick = onBack, Modifier.testTag("browser-back")) { Icon(HanaIcons.back, contentDescription = "Back") }
        IconButton(onClick = onForward, enabled = page.canGoForward, modifier = Modifier.testTag("browser-forward")) {
            Icon(HanaIcons.back, contentDescription = "Forward", modifier = Modifier.rotate(180f))
        }
        IconButton(onClick = onReload, Modifier.testTag("browser-reload")) { Icon(HanaIcons.refresh, contentDescription = "Reload") }
        IconButton(onClick = onShare) { Icon(HanaIcons.link, contentDescription = "Share") }
        IconButton(onClick = onMore, Modifier.testTag("browser-more")) { Icon(HanaIcons.more, contentDescription = "More") }
    }
}
