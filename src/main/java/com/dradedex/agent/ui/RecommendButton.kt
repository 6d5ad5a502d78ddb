/*
 * Offers a confirm button that blocks every recommended package in one store call and then closes
 * the recommending state.
 */
package com.dradedex.agent.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R
import com.dradedex.agent.settings.AppAccessStore

@Composable
private fun RecommendButton(
    store: AppAccessStore,
    recommended: List<Pair<String, String>>,
    failure: MutableState<Failure?>,
    recommending: MutableState<Boolean>,
) {
    // The button is disabled for an empty list. The click lambda is rebuilt whenever store or the
    // recommended list changes.
    TextButton(
        onClick = remember(store, recommended) {
            {
                // Only the package names are kept, collected into a set so duplicates collapse.
                saveAppAccess(failure) { store.blockPackages(recommended.map { it.first }.toSet()) }
                recommending.value = false
            }
        },
        enabled = recommended.isNotEmpty(),
    ) { androidx.compose.material3.Text(stringResource(R.string.appaccess_recommend_confirm)) }
}
