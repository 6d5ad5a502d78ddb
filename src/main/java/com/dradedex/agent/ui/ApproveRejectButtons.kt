/*
 * Emits two small buttons for one row. The first calls approve on the view model and the second
 * calls reject, each with the row's id.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dradedex.agent.R
import com.dradedex.agent.ui.components.ButtonKind
import com.dradedex.agent.ui.components.ButtonSize
import com.dradedex.agent.ui.components.HanaButton

class ApproveRejectButtons(private val vm: MemoryViewModel, private val row: Row) : @Composable () -> Unit {

    @Composable
    override fun invoke() {

        HanaButton(
            text = stringResource(R.string.ok_yes),
            onClick = { vm.approve(row.id) },
            size = ButtonSize.Small,
        )
        // Only this button sets a kind, so the approve button keeps HanaButton's default kind.
        // There is no wrapping container, so the caller's layout places both buttons.
        HanaButton(
            text = stringResource(R.string.no_thanks),
            onClick = { vm.reject(row.id) },
            kind = ButtonKind.Tonal,
            size = ButtonSize.Small,
        )
    }
}
