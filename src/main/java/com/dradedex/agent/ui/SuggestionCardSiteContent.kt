package com.dradedex.agent.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.dradedex.agent.browser.SiteFace
import com.dradedex.agent.browser.Suggestion
import com.dradedex.agent.ui.theme.HanaIcons

/**
 * The leading mark for a suggestion card: the search glyph ([SearchMini]) for a search row,
 * the suggested host's own [SiteTile], or a globe glyph when there is no host.
 */
@Composable
internal fun SuggestionCardSiteContent(
    suggestion: Suggestion,
    face: (String) -> SiteFace,
) {
    // Checked first, so a search suggestion never shows a site tile, even with a host.
    if (suggestion.search) {
        SearchMini()
    } else if (suggestion.host != null) {
        SiteTile(face(suggestion.host), 28.dp, miniShape, initialSmall)
    } else {
        // For a non-search suggestion with no host.
        SearchMini(HanaIcons.globe)
    }
}
