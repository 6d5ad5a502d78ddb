package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dradedex.agent.ui.components.FooterNote
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.HanaButton
import com.dradedex.agent.ui.components.HanaLogo
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.PageBackground
import com.dradedex.agent.ui.components.ProgressDots
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

/** The first onboarding step: what Hana does, and a button on to model setup. */
@Composable
fun WelcomeScreen(onStart: () -> Unit) {
    val colors = HanaTheme.colors
    PageBackground {
        Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 32.dp)) {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                HanaLogo(56.dp)
                Text(WelcomeCopy.TITLE, style = HanaType.title, color = colors.ink)
                Text(WelcomeCopy.LEAD, style = HanaType.body, color = colors.ink2)
                GroupCard {
                    WelcomeCopy.FEATURES.forEachIndexed { i, item ->
                        ListRow(item.icon, item.title, item.body, first = i == 0)
                    }
                }
                FooterNote(WelcomeCopy.NOTE)
            }
            ProgressDots(3, Onboarding.dot(OnboardingStep.Welcome), Modifier.padding(bottom = 14.dp))
            HanaButton(WelcomeCopy.START, onStart, Modifier.fillMaxWidth().testTag("welcome-start"))
        }
    }
}
