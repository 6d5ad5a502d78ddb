/*
 * Builds the system settings group from five optional rows in a fixed order: sandbox, routes,
 * recovery, computer access and developer. Each row is drawn only when its input is non-null or
 * true. Each row's isFirst is true only when every row above it is hidden, so only the topmost
 * visible row is marked first and none is marked if all are hidden.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R
import com.dradedex.agent.core.cap.sandbox.SandboxStatus
import com.dradedex.agent.i18n.trPlural
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.RowChevron
import com.dradedex.agent.ui.components.RowValue
import com.dradedex.agent.ui.theme.HanaIcons

@Composable
internal fun ColumnScope.SettingsSystemGroup(
    sandboxRow: SandboxStatus?,
    onOpenSandbox: () -> Unit,
    routes: Int?,
    recoveryRow: Boolean,
    onOpenRecovery: () -> Unit,
    computerAccess: Boolean?,
    showDeveloper: Boolean,
    onOpenDeveloper: () -> Unit,
    onOpenRoutes: () -> Unit,
    onOpenComputerAccess: () -> Unit,
) {
    // The sandbox row has nothing above it, so whenever it is shown it is passed isFirst true.
    if (sandboxRow != null) {
        ListRow(
            leading = HanaIcons.terminal,
            title = stringResource(R.string.settings_sandbox),
            isFirst = true,
            onClick = onOpenSandbox,
            trailing = {
                RowValue(value = sandboxValue(sandboxRow))
                RowChevron()
            },
        )
    }
    // A null count hides the row, while zero still shows it with the settings_count_routes plural
    // text for zero.
    if (routes != null) {
        val routesFirst = sandboxRow == null
        ListRow(
            leading = HanaIcons.route,
            title = stringResource(R.string.settings_routes),
            isFirst = routesFirst,
            onClick = onOpenRoutes,
            trailing = {
                RowValue(value = trPlural(R.plurals.settings_count_routes, routes))
                RowChevron()
            },
        )
    }
    if (recoveryRow) {
        val recoveryFirst = sandboxRow == null && routes == null
        ListRow(
            leading = HanaIcons.wrench,
            title = stringResource(R.string.settings_recovery),
            isFirst = recoveryFirst,
            onClick = onOpenRecovery,
            trailing = recoveryTrailing,
        )
    }
    // included holds the on or off state, so true shows state_on, false shows state_off and null
    // hides the row.
    val included = computerAccess
    if (included != null) {
        val mcpFirst = sandboxRow == null
            && routes == null
            && !recoveryRow
        ListRow(
            leading = HanaIcons.desktop,
            title = stringResource(R.string.mcp_title),
            isFirst = mcpFirst,
            onClick = onOpenComputerAccess,
            trailing = {
                RowValue(value = stringResource(if (included) R.string.state_on else R.string.state_off))
                RowChevron()
            },
        )
    }
    if (showDeveloper) {
        // For example, a null sandboxRow and null routes, recoveryRow false and a null
        // computerAccess leave developer as the only visible row, so it is marked first.
        val developerFirst = sandboxRow == null
            && routes == null
            && !recoveryRow
            && computerAccess == null
        ListRow(
            leading = HanaIcons.code,
            title = stringResource(R.string.settings_developer),
            isFirst = developerFirst,
            onClick = onOpenDeveloper,
            trailing = developerTrailing,
        )
    }
}
