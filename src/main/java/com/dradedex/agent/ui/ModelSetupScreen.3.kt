package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.R
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.ui.components.FooterNote
import com.dradedex.agent.ui.components.HanaButton
import com.dradedex.agent.ui.components.PageBackground
import com.dradedex.agent.ui.components.ProgressDots
import com.dradedex.agent.ui.components.TopBar
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme

/**
 * The model setup page, shared by onboarding (with a pinned Next footer) and Settings.
 */
@Composable
fun ModelSetupContent(
    ui: ModelSetupUi,
    onboarding: Boolean,
    actions: ModelSetupActions,
    onBack: () -> Unit,
) {
    val colors = HanaTheme.colors
    val focusManager = LocalFocusManager.current
    // Drop focus once the provider form closes.
    LaunchedEffect(ui.showForm) {
        // LaunchedEffect also runs on first composition, so focus is cleared on entry whenever the
        // page opens with the form closed, not only when the form is dismissed.
        if (!ui.showForm) focusManager.clearFocus()
    }
    // With no provider yet, picking a role opens the add form instead of the role picker.
    val onPick: (ModelRole) -> Unit = { role ->
        if (ui.providers.isEmpty()) actions.openForm() else actions.pickRole(role)
    }

    PageBackground {
        Column(
            Modifier
                .fillMaxSize()
                // Keep the content above the navigation bar.
                .windowInsetsPadding(WindowInsets.navigationBars)
                // Lift the whole page — top bar included — above the keyboard when it opens.
                .windowInsetsPadding(WindowInsets.ime),
        ) {
            // The same back action serves both modes; only the title changes.
            TopBar(if (onboarding) ModelSetupCopy.TITLE else ModelsCopy.TITLE, HanaIcons.back, onBack, stringResource(R.string.back))
            // The body scrolls and takes the space left after the top bar and the footer.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            ) {
                if (onboarding) {
                    // Lead line, providers, roles, then a closing note.
                    Text(
                        ModelSetupCopy.LEAD,
                        color = colors.ink2,
                        fontSize = 14.5.sp,
                        lineHeight = 23.sp,
                        modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
                    )
                    ProvidersSection(ui, actions)
                    // Onboarding passes null where Settings passes actions.openSpeech, and leaves
                    // out actions.setModelContext, so neither action is reachable from this step.
                    RolesSection(ui, onPick, actions.setReasoningEffort, null)
                    FooterNote(ModelSetupCopy.ONBOARDING_NOTE)
                } else {
                    // Settings: roles first, then providers.
                    Spacer(Modifier.height(4.dp))
                    // Only the Settings page hands RolesSection the speech and model-context
                    // actions.
                    RolesSection(ui, onPick, actions.setReasoningEffort, actions.openSpeech, actions.setModelContext)
                    ProvidersSection(ui, actions)
                }
                // This gap is inside the scroll, so the last section can scroll clear of the
                // footer or bottom edge.
                Spacer(Modifier.height(16.dp))
            }
            // Onboarding's Next footer, pinned below the scrolling body; shown only while the keyboard
            // is closed.
            val showFooter = onboarding && WindowInsets.ime.getBottom(LocalDensity.current) == 0
            // The column already pads for the keyboard, so an open keyboard would push this footer
            // up with it; hiding the footer while the keyboard inset is non-zero leaves that
            // height to the scrolling body instead.
            if (showFooter) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 12.dp),
                ) {
                    // Three onboarding steps; this one is the model step.
                    ProgressDots(
                        3,
                        Onboarding.dot(OnboardingStep.Model),
                        Modifier.padding(bottom = 14.dp),
                    )
                    // Next stays disabled until ui.canNext is true; the test tag gives UI tests a
                    // stable handle on this button.
                    HanaButton(
                        ModelSetupCopy.NEXT, actions.next,
                        Modifier.fillMaxWidth().testTag("setup-next"),
                        enabled = ui.canNext,
                    )
                }
            }
        }
    }

}
