/*
 * Draws a padded section telling the user setup is unavailable, with a semibold heading in the
 * primary ink colour and an explanation beneath it in the secondary colour. The received
 * ColumnScope is ignored; the card builds its own Column inside the caller's layout.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.ui.theme.HanaColors
import com.dradedex.agent.ui.theme.HanaType

@Suppress("FunctionNaming", "LongMethod")
internal class SetupUnavailableCard(
    private val colors: HanaColors,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The testTag lets UI tests find this card; Top and Start match Column's defaults.
        Column(
            Modifier.padding(16.dp).testTag("setup-unavailable"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                PhoneSetupCopy.UNAVAILABLE,
                color = colors.ink,
                fontWeight = FontWeight.SemiBold,
                style = HanaType.body,
            )
            // Sized with an explicit font size and line height rather than a HanaType style, and
            // pushed 8dp below the heading.
            Text(
                PhoneSetupCopy.UNAVAILABLE_REASON,
                color = colors.ink2,
                fontSize = 14.5.sp,
                lineHeight = 23.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}
