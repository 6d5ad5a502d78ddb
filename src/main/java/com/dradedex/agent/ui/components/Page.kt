/*
 * Builds a full-screen page: a background holding a column whose top bar stays fixed while the
 * caller's content scrolls beneath it. The back icon in the bar calls onBack, and content runs in
 * a ColumnScope.
 */
package com.dradedex.agent.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaSpace

/** Scrollable screen with top bar + safe bottom inset. */
@Composable
fun PageScaffold(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    PageBackground(modifier = modifier) {
        Column(Modifier.fillMaxSize()) {
            // The bar sits outside the scrolling column, so it stays visible while the content
            // scrolls.
            TopBar(title = title, icon = HanaIcons.back, onClick = onBack, iconDescription = stringResource(R.string.back))
            // weight(1f) gives the scroller whatever height the bar leaves. The inset padding
            // comes after verticalScroll, so it sits inside the scrolled content and the last item
            // can scroll clear of the navigation bar.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(horizontal = HanaSpace.page),
            ) {
                Spacer(Modifier.height(HanaSpace.s4))
                content()
                // This trailing gap leaves extra room below the last item.
                Spacer(Modifier.height(HanaSpace.s24))
            }
        }
    }
}
