package com.dradedex.agent.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dradedex.agent.R
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

/**
 * The chat screen's fixed top bar: the drawer button (with a dot when [others] conversations are
 * running), the mascot and the app name with an optional [subtitle], and the new-chat button
 * (enabled by [canNew]). The mascot blinks while the agent is [busy] or [listening]; its ring and
 * the subtitle colour tell [attention] (a question waits: warn), [phoneControlled] (the agent is
 * driving the phone: accent) and [recentlyDone] (ok). Tapping the mascot calls [onModel]. Once the
 * list is [scrolled] the bar gets a surface and a hairline so it stands off the messages.
 */
@Composable
fun GrokBotFixedHeader(
    onOpenDrawer: () -> Unit,
    others: Boolean,
    onNew: () -> Unit,
    canNew: Boolean,
    phoneControlled: Boolean,
    busy: Boolean,
    listening: Boolean,
    attention: Boolean,
    recentlyDone: Boolean,
    subtitle: String?,
    scrolled: Boolean,
    onModel: () -> Unit,
) {
    val c = HanaTheme.colors
    val state = when {
        attention -> c.warn
        phoneControlled -> c.accent
        recentlyDone -> c.ok
        else -> null
    }
    Column(
        Modifier
            .fillMaxWidth()
            .then(if (scrolled) Modifier.background(c.glass) else Modifier)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                IconButton(onClick = onOpenDrawer) {
                    Icon(Icons.Rounded.Menu, contentDescription = stringResource(R.string.drawer_recent), tint = c.ink)
                }
                if (others) {
                    Box(Modifier.align(Alignment.TopEnd).offset((-10).dp, 10.dp).size(8.dp).background(c.accent, CircleShape))
                }
            }
            Row(
                Modifier.weight(1f).clickable(onClick = onModel).padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(34.dp)
                        .then(if (state != null) Modifier.background(state.copy(alpha = 0.18f), CircleShape) else Modifier),
                    contentAlignment = Alignment.Center,
                ) { GrokBotAvatar(size = 28.dp, animated = busy || listening) }
                Column(Modifier.padding(start = 8.dp)) {
                    Text(stringResource(R.string.app_name), style = HanaType.bodyStrong, color = c.ink)
                    if (!subtitle.isNullOrBlank()) {
                        Text(
                            subtitle, style = HanaType.caption, color = state ?: c.ink3,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            IconButton(onClick = onNew, enabled = canNew) {
                Icon(HanaIcons.plus, contentDescription = stringResource(R.string.chat_new), tint = if (canNew) c.ink else c.faint)
            }
        }
        if (scrolled) Box(Modifier.fillMaxWidth().height(0.5.dp).background(c.hair))
    }
}
