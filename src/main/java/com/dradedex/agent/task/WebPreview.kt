package com.dradedex.agent.task

/**
 * What the web view should show for a run: whether it is on the web, whether
 * its page has a tab, and whether the page was handed over. Pure.
 */
enum class WebPreview(val open: Boolean) {
    /** Not a web run — nothing to preview. */
    Off(false),

    /** No tab for the run's page. */
    NoPage(false),

    /** The page was handed over; the view stays open. */
    Hidden(true),

    /** The page's frames are shown. */
    Frames(true);

    companion object {
        /**
         * Checks run in order: off the web wins, then a missing tab; handedOver counts only with a
         * tab. (true, false, true) gives NoPage.
         */
        fun of(onWeb: Boolean, hasTab: Boolean, handedOver: Boolean) = when {
            !onWeb -> Off
            !hasTab -> NoPage
            handedOver -> Hidden
            else -> Frames
        }
    }
}
