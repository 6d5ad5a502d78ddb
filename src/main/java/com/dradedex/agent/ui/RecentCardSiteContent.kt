package com.dradedex.agent.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.dradedex.agent.browser.RecentItem
import com.dradedex.agent.browser.SiteFace

/**
 * Leading mark of a recent card: the visited host's [SiteTile], or the search glyph
 * for a search recent or an entry without a host.
 */
@Composable
internal fun RecentCardSiteContent(item: RecentItem, face: (String) -> SiteFace) {
    // A search recent shows the search glyph even when it has a host. face only receives a
    // non-null host.
    if (!item.search && item.host != null) {
        SiteTile(face(item.host), 28.dp, miniShape, initialSmall)
    } else {
        SearchMini()
    }
}
