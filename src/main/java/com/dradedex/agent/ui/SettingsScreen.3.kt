package com.dradedex.agent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dradedex.agent.R
import com.dradedex.agent.capsule.CapsuleMode
import com.dradedex.agent.core.cap.sandbox.SandboxStatus
import com.dradedex.agent.i18n.AppLanguage
import com.dradedex.agent.settings.Prerequisites
import com.dradedex.agent.settings.Problem
import com.dradedex.agent.settings.SystemStatus
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.components.PageScaffold
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.wechat.WechatConnectionState

/**
 * Stateless. Every value is passed in, and callbacks default to no-ops, so omitted entries render
 * but do nothing when tapped.
 */
@Composable
fun SettingsContent(
    status: SystemStatus,
    androidRelease: String,
    mainModel: String?,
    onBack: () -> Unit,
    onProblem: (Problem) -> Unit,
    onOpenModels: () -> Unit,
    proxy: String? = null,
    proxyNote: String? = null,
    onOpenProxy: () -> Unit = {},
    usageTokens: Long? = null,
    onOpenUsage: () -> Unit = {},
    wechatState: WechatConnectionState = WechatConnectionState.NeedsBinding,
    /** 是否已完成绑定（区别于还没扫码）。 */
    wechatBound: Boolean = false,
    onOpenWechat: () -> Unit = {},
    onOpenPhoneOps: () -> Unit = {},
    /** 「应用访问」入口。 */
    onOpenAppAccess: () -> Unit = {},
    /** 「执行中」入口。 */
    onOpenDuringWork: () -> Unit = {},
    /** 当前灵动岛形态。 */
    capsuleMode: CapsuleMode = CapsuleMode.DEFAULT,
    onOpenCapsule: () -> Unit = {},
    onOpenNotifications: () -> Unit = {},
    /** 当前界面语言档。 */
    language: AppLanguage = AppLanguage.System,
    onOpenLanguage: () -> Unit = {},
    /** “哈娜的记忆”入口；与 webSitesCount 同为 null 时不出现隐私分组。 */
    onOpenMemory: (() -> Unit)? = null,
    webSitesCount: Int? = null,
    onOpenWebSites: () -> Unit = {},
    /** 工具执行沙盒当前状态；null 或 Unsupported 时不显示该项。 */
    sandbox: SandboxStatus? = null,
    onOpenSandbox: () -> Unit = {},
    routes: Int? = null,
    onOpenRoutes: () -> Unit = {},
    onOpenRecovery: () -> Unit = {},
    computerAccess: Boolean? = null,
    onOpenComputerAccess: () -> Unit = {},
    /** 是否显示开发者入口。 */
    showDeveloper: Boolean = false,
    onOpenDeveloper: () -> Unit = {},
    versionName: String = "",
    updateVersion: String? = null,
    onOpenAbout: () -> Unit = {},
) {
    // Readiness counts a selected main model as a prerequisite, so a null mainModel can surface a
    // problem in StatusSummary.
    val check = Prerequisites.check(status, mainModel != null)
    val colors = HanaTheme.colors
    PageScaffold(stringResource(R.string.settings_title), onBack) {
        StatusSummary(check, onProblem)

        SettingsBentoHero(mainModel, status, onOpenModels, onOpenPhoneOps)

        Row(
            Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The tile turns green only when the state is Connected and binding has also
            // completed. A connection that is not yet bound keeps the neutral fill, ink colour and
            // plain subtitle.
            BentoSettingTile(
                icon = HanaIcons.chats,
                title = stringResource(R.string.wechat_title),
                subtitle = if (wechatState == WechatConnectionState.Connected && wechatBound) "已连接 · 微信发任务" else "微信发任务",
                modifier = Modifier.weight(1f),
                background = if (wechatState == WechatConnectionState.Connected && wechatBound) colors.okSoft else colors.fill,
                foreground = if (wechatState == WechatConnectionState.Connected && wechatBound) colors.ok else colors.ink,
                trailing = { WechatTileTrailing(wechatState, wechatBound) },
                onClick = onOpenWechat,
            )
            // "查看明细" is shown both when usageTokens is null and when settingsValue returns null
            // for the count.
            BentoSettingTile(
                icon = HanaIcons.chart,
                title = UsageCopy.TITLE,
                subtitle = usageTokens?.let { UsageCopy.settingsValue(it) ?: "查看明细" } ?: "查看明细",
                modifier = Modifier.weight(1f),
                background = colors.accentSoft,
                foreground = colors.accent,
                trailing = { UsageTileTrailing(colors) },
                onClick = onOpenUsage,
            )
        }

        // ── 智能体偏好 ──
        GroupLabel("智能体偏好")
        GroupCard {
            SettingsDuringWorkCard(onOpenDuringWork, onOpenCapsule, onOpenAppAccess, capsuleMode)
        }

        // ── 系统与通用 ──
        GroupLabel("系统与通用")
        GroupCard {
            SettingsSystemCard(
                proxy, onOpenLanguage, status, onOpenNotifications, proxyNote, onOpenProxy, language,
            )
        }

        // The privacy group needs at least one of its two entries. Otherwise both the label and
        // the card are skipped.
        if (onOpenMemory != null || webSitesCount != null) {
            GroupLabel(stringResource(R.string.settings_privacy))
            GroupCard {
                SettingsPrivacyCard(onOpenMemory, webSitesCount, onOpenWebSites)
            }
        }

        // ── 高级：各入口依条件显隐，全空时整组不显示 ──
        val visibleSandbox = if (sandbox is SandboxStatus.Unsupported) null else sandbox
        // 仅 Android 12（API 31）及以上显示。
        val showRoutes = status.sdkInt >= 31
        // Any one visible entry shows the whole group. Because showRoutes is true on API 31 and
        // above, the group always appears on those devices. Below API 31 it appears only if
        // another entry is set. An Unsupported sandbox was already mapped to null, so on its own
        // it never reveals the group.
        val showSettingsAdvancedGroup = visibleSandbox != null ||
            routes != null ||
            showRoutes ||
            computerAccess != null ||
            showDeveloper
        if (showSettingsAdvancedGroup) {
            GroupLabel(stringResource(R.string.settings_advanced))
            GroupCard {
                // The card receives visibleSandbox rather than sandbox, so it never sees
                // Unsupported.
                SettingsAdvancedCard(
                    sandbox = visibleSandbox,
                    onOpenSandbox = onOpenSandbox,
                    routes = routes,
                    showRoutes = showRoutes,
                    onOpenRecovery = onOpenRecovery,
                    computerAccess = computerAccess,
                    showDeveloper = showDeveloper,
                    onOpenDeveloper = onOpenDeveloper,
                    onOpenRoutes = onOpenRoutes,
                    onOpenComputerAccess = onOpenComputerAccess,
                )
            }
        }

        // The about card has no label and no condition, so it always closes the page.
        GroupCard {
            SettingsAboutCard(onOpenAbout, updateVersion, versionName)
        }
    }
}
