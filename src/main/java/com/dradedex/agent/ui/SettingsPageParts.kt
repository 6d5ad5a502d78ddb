package com.dradedex.agent.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.HanaApp
import com.dradedex.agent.R
import com.dradedex.agent.core.shell.HelperRestart
import com.dradedex.agent.ui.components.FooterNote
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.HanaSwitch
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.RowValue
import com.dradedex.agent.ui.components.TileTone
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import java.text.DateFormat
import java.util.Date

/** A switch row of a settings card; a tap on the row flips it like the switch. [info] adds a footnote. */
@Composable
internal fun SwitchRow(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    info: String? = null,
) {
    ListRow(icon, title, subtitle, meta = info, onClick = { onChange(!checked) }) {
        HanaSwitch(checked, onChange)
    }
}

/** The words of the recovery and routes pages. */
object RecoveryCopy {
    const val CLEAR_ROUTES_CONFIRM = "Clear every saved route? Hana will find its way through the apps again."
    const val CONSENT_TITLE = "Bring the phone helper back"
    const val CONSENT_SUB = "When the helper or accessibility drops, Hana restarts them on its own."
    const val FOOTER = "Hana only restarts what you already set up; pairing again still needs you."

    fun lastRestore(way: HelperRestart?): String = when (way) {
        null -> "Never restored yet"
        HelperRestart.None -> "Last restored by hand"
        HelperRestart.Wireless -> "Last restored over Wireless debugging"
        HelperRestart.UsbCommand -> "Last restored with the USB command"
    }

    fun lastLoss(atMs: Long?): String? =
        atMs?.let { "Accessibility last lost " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(it)) }
}

/** The recovery switches: consent to restoring the helper, with when it was last restored and lost. */
@Composable
internal fun RecoverySwitches() {
    val app = LocalContext.current.applicationContext as HanaApp
    val settings = app.phone.recoverySettings
    val consent by settings.consent.collectAsState()
    val lastRestore by settings.lastRestore.collectAsState()
    val lastLoss by settings.lastA11yLoss.collectAsState()
    GroupCard {
        ListRow(
            HanaIcons.wrench, RecoveryCopy.CONSENT_TITLE, RecoveryCopy.CONSENT_SUB, first = true,
            meta = listOfNotNull(RecoveryCopy.lastRestore(lastRestore), RecoveryCopy.lastLoss(lastLoss)).joinToString(" · "),
            onClick = { settings.setConsent(!consent) },
        ) {
            HanaSwitch(consent, settings::setConsent, Modifier.testTag("recovery-consent"))
        }
    }
    FooterNote(RecoveryCopy.FOOTER)
}

/** The vision model's grounding as the developer page shows it: the [model] and whether its grounding is [verified]. */
data class GroundingSetting(val model: String, val verified: Boolean)

object GroundingCopy {
    const val GROUP = "Vision grounding"
    const val TITLE = "Trust the vision model's coordinates"
    fun subtitle(model: String): String = "$model points at screen elements directly"
}

object AutonomyCopy {
    const val GROUP = "Autonomy"
    const val TITLE = "Run without asking"
    const val SUBTITLE = "Hana carries out steps that would need your approval without stopping to ask."
}
