/*
 * Lays out the QR login panel as a padded, full-width, centred column holding a title, a 240 dp QR
 * code built from the content string, help text and a text-style cancel button. The cancel button
 * runs a WechatSettingScreenCancelAction built from the same login state holders this class
 * receives. Cancelling here therefore acts directly on state owned by the caller, and the panel
 * itself keeps no login state.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dradedex.agent.R
import com.dradedex.agent.ui.components.ButtonKind
import com.dradedex.agent.ui.components.HanaButton
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType
import kotlinx.coroutines.Job

internal class WechatSettingScreenQrColumnContent(
    private val content: String,
    private val loginGeneration: MutableIntState,
    private val loginJob: MutableState<Job?>,
    private val loginContent: MutableState<String?>,
    private val loginBusy: MutableState<Boolean>,
    private val loginError: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.wechat_qr_title),
                color = HanaTheme.colors.ink,
                style = HanaType.bodyStrong,
            )
            // The title string is passed again as the second argument. The wechat-qr test tag lets
            // UI tests locate the code image.
            QrCodeImage(
                content,
                stringResource(R.string.wechat_qr_title),
                Modifier.padding(vertical = 16.dp).size(240.dp).testTag("wechat-qr"),
            )
            Text(
                text = stringResource(R.string.wechat_qr_help),
                color = HanaTheme.colors.ink2,
                textAlign = TextAlign.Center,
                style = HanaType.caption,
            )
            // Cancelling drops the pending QR login.
            val cancelLogin = remember {
                // remember has no keys, so one action instance is kept across recompositions and
                // holds the holders captured on first composition. Different holder objects passed
                // in later would not reach it.
                WechatSettingScreenCancelAction(
                    loginGeneration,
                    loginJob,
                    loginContent,
                    loginBusy,
                    loginError,
                )
            }
            // The remembered action is the click handler, so each tap calls
            // wechatSettingsScreenCancelLogin with the five login state holders.
            HanaButton(
                stringResource(R.string.cancel),
                cancelLogin,
                Modifier.fillMaxWidth().padding(top = 8.dp),
                ButtonKind.Text,
            )
        }
    }
}
