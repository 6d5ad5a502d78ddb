package com.dradedex.agent.cap.sandbox

import com.dradedex.agent.R
import com.dradedex.agent.i18n.tr

val InstallStep.label: String get() = when (this) {
    InstallStep.Check -> tr(R.string.install_check)
    InstallStep.Extract -> tr(R.string.install_extract)
    InstallStep.Configure -> tr(R.string.install_configure)
    InstallStep.Skills -> tr(R.string.install_skills)
    // Done reuses the generic completed-result string.
    InstallStep.Done -> tr(R.string.result_completed)
}
