package com.dradedex.agent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

/** The band over a sign-in page of a site not signed in: sign in on the full page instead. */
@Composable
fun LoginBanner(desktop: Boolean, onLogin: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(HanaTheme.colors.accentSoft).padding(horizontal = 12.dp).testTag("login-banner"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            if (desktop) "Sign in here, or on the full page" else "Sign in on the full page so Hana can use this site",
            style = HanaType.hint, color = HanaTheme.colors.ink, modifier = Modifier.weight(1f),
        )
        TextButton(onClick = onLogin) { Text("Sign in") }
    }
}
