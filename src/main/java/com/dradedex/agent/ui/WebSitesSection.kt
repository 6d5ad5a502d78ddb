/*
 * Renders the caller's site list and drives three dialogs from local remembered state. Tapping a
 * site row sets the picked entry. The Logout-all row raises a confirmation flag. Either logout
 * path then sets a notice string that opens a final acknowledgement dialog. Each button clears its
 * own dialog state before it calls into the state callbacks, so only the next dialog stays open.
 * Row dates come from a private formatter that uses a localized pattern.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.dradedex.agent.R
import com.dradedex.agent.cap.web.SiteEntry
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.i18n.uiLocale
import com.dradedex.agent.ui.components.FooterNote
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.TileTone
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Custom getters call tr on every read instead of once, so each use looks up the string resource
 * afresh.
 */
val WEB_LOGOUT_PARTIAL get() = tr(R.string.web_logout_partial)
val WEB_CHALLENGED_NOTE get() = tr(R.string.web_challenged_note)
val WEB_DATA_NOTE get() = tr(R.string.web_data_note)

/**
 * The "Signed-in websites" settings group: a list of visited sites with their sign-in labels,
 * a per-site dialog offering re-login and sign-out, and Logout-all behind a confirmation.
 * Purely presentational — the [WebSitesState] (sites snapshot, logout callbacks and the optional
 * re-login opener) is supplied by the caller.
 */
@Composable
fun WebSitesSection(state: WebSitesState, showLabel: Boolean = true) {
    // When non-null, this shows the per-site dialog for that entry; setting it back to null closes
    // the dialog.
    var picked by remember { mutableStateOf<SiteEntry?>(null) }
    var confirmAll by remember { mutableStateOf(false) }
    // Holds the result message of the last logout; when non-null, it is shown in its own dialog.
    var notice by remember { mutableStateOf<String?>(null) }

    if (showLabel) GroupLabel(tr(R.string.settings_web_logins))
    GroupCard {
        // An empty list gets a placeholder row marked first, and the Logout-all row still follows
        // it.
        if (state.sites.isEmpty()) {
            ListRow(HanaIcons.Globe, tr(R.string.web_none), tr(R.string.web_none_sub), first = true)
        }
        // Read once per composition, so every row judges challenged against the same instant.
        val now = System.currentTimeMillis()
        // Absent labels come back as null from takeIf and are dropped by listOfNotNull, so a user
        // sign-in that isn't challenged reads "signed in by you · last visit <date>".
        state.sites.forEachIndexed { i, e ->
            val subtitle = listOfNotNull(
                tr(R.string.web_signed_in_by_you).takeIf { e.loggedInByUser },
                tr(R.string.web_challenged).takeIf { e.challenged(now) },
                tr(R.string.web_last_visit, day(e.lastUsedMs)),
            ).joinToString(" · ")
            ListRow(HanaIcons.Globe, e.host, subtitle, first = i == 0,
                onClick = { picked = e },
                trailing = { Icon(HanaIcons.ChevronRight, contentDescription = null) })
        }
        ListRow(HanaIcons.Close, tr(R.string.web_logout_all_title), tint = HanaTheme.colors.bad,
            tone = TileTone.Bad, onClick = { confirmAll = true })
    }
    FooterNote(WEB_DATA_NOTE)

    picked?.let { entry ->
        AlertDialog(
            onDismissRequest = { picked = null },
            title = { Text(entry.host) },
            text = {
                val action = if (entry.loggedInByUser) tr(R.string.web_you_signed_in)
                else tr(R.string.web_hana_visited)
                Text(
                    if (entry.challenged(System.currentTimeMillis())) "$action\n\n$WEB_CHALLENGED_NOTE"
                    else action
                )
            },
            confirmButton = {
                Column {
                    // The re-login button appears only when the caller supplies an opener.
                    state.onOpenLogin?.let { open ->
                        TextButton({ picked = null; open(entry.host) }) { Text(tr(R.string.web_btn_re_login)) }
                    }
                    // Captured once, so the button label and the notice it later sets always
                    // agree.
                    val verified = entry.challenged(System.currentTimeMillis())
                    TextButton({
                        picked = null
                        state.onLogout(entry.host)
                        // Set after onLogout returns, so the notice dialog opens as the site
                        // dialog closes.
                        notice =
                            if (verified) tr(R.string.web_cleared, entry.host)
                            else tr(R.string.web_signed_out, entry.host, WEB_LOGOUT_PARTIAL)
                    }) { Text(if (verified) tr(R.string.web_clear_site) else tr(R.string.web_sign_out_site), color = HanaTheme.colors.bad) }
                }
            },
            dismissButton = { TextButton({ picked = null }) { Text(tr(R.string.cancel)) } },
        )
    }

    if (confirmAll) {
        // Nothing is signed out until the user confirms here; dismissing or cancelling only clears
        // the flag.
        AlertDialog(
            onDismissRequest = { confirmAll = false },
            title = { Text(tr(R.string.web_signout_all_title)) },
            text = { Text(tr(R.string.web_signout_all_msg)) },
            confirmButton = {
                TextButton({ confirmAll = false; state.onLogoutAll(); notice = tr(R.string.web_logged_out_all) }) {
                    Text(tr(R.string.web_signout_all_btn), color = HanaTheme.colors.bad)
                }
            },
            dismissButton = { TextButton({ confirmAll = false }) { Text(tr(R.string.cancel)) } },
        )
    }
    // Shown until OK or dismissal resets notice to null.
    notice?.let {
        AlertDialog(
            onDismissRequest = { notice = null },
            text = { Text(it) },
            confirmButton = { TextButton({ notice = null }) { Text(tr(R.string.ok)) } },
        )
    }
}

/**
 * Builds a new formatter on each call with the localized pattern and the UI locale, formatting in
 * the JVM default time zone.
 */
private fun day(ms: Long) =
    SimpleDateFormat(tr(R.string.date_pattern_md_compact), uiLocale()).format(Date(ms))
