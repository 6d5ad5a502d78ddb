/*
 * Draws one list row per app and wires its controls to an AppAccessStore. Each row's package name
 * looks up its classification, blocked flag and share permission in the shared AppAccessState.
 * Tapping a row stores its package in editing, and the switch and revoke button write to the store
 * through saveAppAccess, which also receives failure.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R
import com.dradedex.agent.core.access.AppAccessState
import com.dradedex.agent.settings.AppAccessStore
import com.dradedex.agent.ui.components.ButtonKind
import com.dradedex.agent.ui.components.ButtonSize
import com.dradedex.agent.ui.components.HanaButton
import com.dradedex.agent.ui.components.HanaSwitch
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.RowActions

@Composable
private fun ColumnScope.AppAccessGroupContent(
    rows: List<Pair<String, String>>,
    state: State<AppAccessState>,
    editing: MutableState<String?>,
    store: AppAccessStore,
    failure: MutableState<Failure?>,
) {
    // Each pair is (package name, display name); the package name is the key into every map and
    // set in the state.
    rows.forEachIndexed { index, (pkg, name) ->
        val classification = state.value.classifications[pkg]
        // Detail is null when the package has no classification, a fixed label for manual ones,
        // and otherwise the reason, where a blank reason also becomes null.
        val detail = classification?.let {
            if (it.manual) stringResource(R.string.appaccess_category_manual)
            else it.reason.ifBlank { null }
        }
        // Only the first row (index 0) gets showDivider = true. Lambdas are remembered per package
        // so recomposition keeps the same instances. Turning the switch off calls setBlocked(pkg,
        // true).
        ListRow(
            leadingText = name,
            meta = pkg,
            showDivider = index == 0,
            detail = detail,
            onClick = remember(pkg) { { editing.value = pkg } },
            action = {
                // The switch shows access as allowed, so "on" means the package is not blocked.
                val checked = pkg !in state.value.blocked
                HanaSwitch(
                    checked = checked,
                    onCheckedChange = remember(store, pkg) {
                        { allow ->
                            saveAppAccess(failure) { store.setBlocked(pkg, !allow) }
                        }
                    },
                )
            },
        )
        // The revoke button appears only for packages in shareAllowed, and it calls
        // setShareAllowed(pkg, false).
        if (pkg in state.value.shareAllowed) {
            RowActions {
                HanaButton(
                    label = stringResource(R.string.appaccess_revoke_share, name),
                    onClick = remember(store, pkg) {
                        { saveAppAccess(failure) { store.setShareAllowed(pkg, false) } }
                    },
                    kind = ButtonKind.Tonal,
                    size = ButtonSize.Small,
                )
            }
        }
    }
}
