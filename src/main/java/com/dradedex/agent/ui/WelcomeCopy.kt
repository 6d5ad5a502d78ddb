/*
 * Supplies the welcome screen's localized text and its feature list, where each item pairs an icon
 * with a title and a body.
 */
package com.dradedex.agent.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.dradedex.agent.R
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.ui.theme.HanaIcons

object WelcomeCopy {
    /**
     * These custom getters look the string up through tr on every read rather than caching it
     * once.
     */
    val TITLE: String get() = tr(R.string.welcome_title)
    val LEAD: String get() = tr(R.string.welcome_lead)
    val NOTE: String get() = tr(R.string.welcome_note)
    val START: String get() = tr(R.string.welcome_start)
    /**
     * A new list, with fresh lookups, is built on each access.
     */
    val FEATURES get() = listOf(
        Item(HanaIcons.apps, tr(R.string.welcome_apps), tr(R.string.welcome_apps_body)),
        Item(HanaIcons.globe, tr(R.string.welcome_web), tr(R.string.welcome_web_body)),
        Item(HanaIcons.doc, tr(R.string.welcome_files), tr(R.string.welcome_files_body)),
        Item(HanaIcons.clock, tr(R.string.welcome_schedule), tr(R.string.welcome_schedule_body)),
    )

    data class Item(val icon: ImageVector, val title: String, val body: String)
}
