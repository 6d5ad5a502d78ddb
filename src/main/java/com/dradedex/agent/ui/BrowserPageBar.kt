package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.dradedex.agent.browser.SiteFace
import com.dradedex.agent.browser.UserBrowser
import com.dradedex.agent.ui.theme.HanaIcons

/**
 * The bar over a page: close, the site's tile, the address (or the find field while finding),
 * stop while loading, and home.
 */
@Composable
fun BrowserPageBar(
    page: UserBrowser.Page,
    face: SiteFace?,
    onClose: () -> Unit,
    onSubmit: (String) -> Unit,
    onStop: () -> Unit,
    onHome: () -> Unit,
) {
    var input by remember(page.url, page.finding) { mutableStateOf(if (page.finding) "" else page.url) }
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onClose, Modifier.testTag("browser-close")) { Icon(HanaIcons.close, contentDescription = "Close page") }
        if (face != null) SiteTile(face, 24.dp, miniShape, initialSmall)
        OutlinedTextField(
            value = input,
            onValueChange = { input = it },
            modifier = Modifier.weight(1f).padding(horizontal = 6.dp).testTag("browser-page-address"),
            placeholder = { Text(if (page.finding) "Find in page" else "Search or type an address") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = { onSubmit(input) }),
        )
        if (page.loading) IconButton(onClick = onStop) { Icon(HanaIcons.close, contentDescription = "Stop") }
        IconButton(onClick = onHome) { Icon(HanaIcons.globe, contentDescription = "Home") }
    }
}
