package com.dradedex.agent.core.uistate

/**
 * One read of a screen: the flat [elements], the per-window trees, the size in pixels and what
 * the port knew about it. [protected] marks a screen whose content must not be captured;
 * [unreadableApp] names an app whose window gave no readable tree; [web] is set for a web page.
 */
data class ScreenSnapshot(
    val snapshotId: String,
    val packageName: String?,
    val elements: List<UiElement>,
    val width: Int,
    val height: Int,
    val windows: List<UiWindowTree> = emptyList(),
    val protected: Boolean = false,
    val changedDuringRead: Boolean = false,
    val hasWindow: Boolean = packageName != null,
    val unreadableApp: String? = null,
    val opened: OpenedElsewhere? = null,
    val web: WebFacts? = null,
) {
    /** The page behind a web snapshot: address, title, tab, an open dialog and how many elements were left out. */
    data class WebFacts(
        val url: String,
        val title: String?,
        val tabId: String?,
        val dialog: PageDialog? = null,
        val omitted: Int = 0,
    )
}
