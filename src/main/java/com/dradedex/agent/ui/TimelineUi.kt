package com.dradedex.agent.ui

/** The run timeline page: still reading, the run's record is gone, or its header and steps. */
sealed interface TimelineUi {
    data object Loading : TimelineUi

    data object Expired : TimelineUi

    data class Ready(val header: TimelineHeader?, val steps: List<TimelineStep>) : TimelineUi

    companion object {
        /** Shown when the run's record no longer exists. */
        val EXPIRED_TEXT: String get() = com.dradedex.agent.i18n.tr(com.dradedex.agent.R.string.err_ref_expired)
    }
}
