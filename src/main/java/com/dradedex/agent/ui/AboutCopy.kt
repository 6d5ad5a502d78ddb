package com.dradedex.agent.ui

import com.dradedex.agent.about.UpdateState

/** The words of the About page. */
object AboutCopy {
    const val TITLE = "About"
    const val CHANGELOG = "What's new"
    const val CHANGELOG_SUB = "Changes in each version"
    const val REPO = "Source code"
    const val REPO_SUB = "The project's repository"
    const val GUIDE = "Guide"
    const val GUIDE_SUB = "How to set up and use Hana"
    const val GROUP = "User group"
    const val GROUP_SUB = "Scan the QR code to join"
    const val FEEDBACK = "Feedback"
    const val FEEDBACK_SUB = "Report a problem with this phone's details"
    const val NO_BROWSER = "No browser to open the link"

    /** The drawer marks About while a newer version waits. */
    fun drawerDot(state: UpdateState): Boolean = state.update != null

    /** The About row's value on the settings hub: the waiting update, else the installed version. */
    fun settingsValue(updateVersion: String?, versionName: String): String =
        if (updateVersion != null) "$updateVersion available" else "v$versionName"
}
