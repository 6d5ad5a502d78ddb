/*
 * Renders parts of the model setup screen: the provider list, a guide card for a few named
 * providers, and a clickable role tile. ProvidersSection reads only from the ModelSetupUi snapshot
 * it is given and sends every tap to ModelSetupActions, so any state change happens in those
 * callbacks, not here. FreeModelGuideNotice picks one of two fixed cards by exact display-name
 * match. Each card offers an open-in-browser button and a copy-URL button that use the same
 * address. RoleBentoTile draws a card with an icon, title, subtitle and a single-line value, and
 * reports taps through its onClick.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.components.FooterNote
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.TileTone
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import com.dradedex.agent.ui.components.PillTone
import com.dradedex.agent.ui.components.StatusPill
import com.dradedex.agent.ui.components.cardSurface
import com.dradedex.agent.ui.theme.HanaType
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow

@Composable
internal fun ProvidersSection(ui: ModelSetupUi, actions: ModelSetupActions) {
    val c = HanaTheme.colors
    // The label, the provider card and the add-provider row appear only when at least one provider
    // exists. With an empty list, none of them render, yet the probe note, the pick-main prompt,
    // the form and the key note below can still render.
    if (ui.providers.isNotEmpty()) {
        GroupLabel(ModelsCopy.PROVIDERS)
        GroupCard {
            // The index is used only for the first flag, so exactly one row (index 0) gets first =
            // true. A signed-out provider shows the fixed signed-out line instead of the line
            // built from its listing entry and roles. The listing lookup by id yields null when
            // the map has no entry for it.
            ui.providers.forEachIndexed { i, p ->
                val sub = if (ui.signedOut(p)) ModelsCopy.CHATGPT_SIGNED_OUT
                else ModelsCopy.providerLine(p, ui.listing[p.id], ui.rolesOf(p))
                // takeIf turns the condition into the tag or null. The tag shows when the provider
                // has any unverified entries, or when it is untested and already holds at least
                // one role. Example: untested with no roles gives null, so no tag.
                ProviderRow(p, sub, first = i == 0,
                    tag = ModelsCopy.UNVERIFIED.takeIf { ui.unverified(p).isNotEmpty() || (ui.untested(p) && ui.rolesOf(p).isNotEmpty()) },
                    onClick = { actions.openProvider(p.id) })
            }

            // While the form is open, the add-provider row is hidden, so the form cannot be opened
            // a second time from here. openForm is passed as the click handler itself rather than
            // wrapped in a lambda.
            if (!ui.showForm) {
                ListRow(HanaIcons.plus, ModelsCopy.ADD_PROVIDER, tone = TileTone.Accent, tint = c.accent,
                    onClick = actions.openForm)
            }
        }
    }
    // A null probeNote renders nothing. When it is set, it shows in the warning color.
    ui.probeNote?.let { FooterNote(it, Modifier.testTag("setup-probe-note"), color = c.warn) }
    // The prompt appears only when there is a probe candidate and no model holds the main role
    // yet. Padding is applied before clickable so the 16dp and 12dp margins stay outside the tap
    // area. The 4dp vertical padding after it enlarges the target.
    if (ui.pickToProbe != null && ui.roles.main == null) {
        Text(
            ModelSetupCopy.PICK_MAIN, color = c.accent, fontSize = 13.sp, fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(start = 16.dp, bottom = 12.dp)
                .clickable { actions.pickRole(ModelRole.Main) }
                .testTag("setup-pick-main").padding(vertical = 4.dp))
    }

    // The form renders below the card, not inside it, and only while showForm is true. This
    // matches the add-provider row being hidden at the same time.
    if (ui.showForm) {
        AddProviderForm(ui, actions)
    }

    // The key note renders in every state, including when there are no providers and no form.
    FooterNote(ModelsCopy.KEY_NOTE)
}

// Guide card for providers that offer free model access; renders nothing for other providers.
@Composable
internal fun FreeModelGuideNotice(displayName: String) {
    val colors = HanaTheme.colors
    // The context is needed for the Toast and for openInBrowser. The clipboard manager backs the
    // copy buttons.
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // One shape is shared by the card surface and its border so their corners line up.
    val shape = RoundedCornerShape(14.dp)

    // Only exact matches of these two display names produce a card. Any other name, including one
    // that differs only in spacing or punctuation, renders nothing.
    if (displayName == "Agnes AI (中国站)") {
        // The 10dp bottom padding comes before cardSurface, so it acts as a gap below the card.
        // The 13dp padding comes after the border, so it insets the content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp)
                .cardSurface(colors, shape)
                .border(0.5.dp, colors.edge, shape)
                .padding(13.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(
                    modifier = Modifier.size(22.dp).background(colors.fill, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(HanaIcons.globe, contentDescription = null, modifier = Modifier.size(12.dp), tint = colors.ink)
                }
                Text(
                    text = "Agnes AI · 提额与防限流说明",
                    style = HanaType.bodyStrong.copy(fontSize = 13.sp),
                    color = colors.ink,
                )
                // The weighted spacer takes the leftover width and pushes the status pill to the
                // row's right edge.
                Spacer(Modifier.weight(1f))
                StatusPill(text = "全模态免费", tone = PillTone.Ok)
            }
            Text(
                text = "手机智能体连续操作截图较吃并发。建议前往 Agnes 开发者平台完成认证，即可免费大幅提升并发 RPM，操作更顺畅不卡顿。",
                style = HanaType.caption.copy(fontSize = 12.sp, lineHeight = 17.5.sp),
                color = colors.ink2,
                modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the open button fill whatever width remains after the copy
                // button takes its natural size. clip comes before clickable so the ripple keeps
                // the rounded corners.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.fill)
                        .border(0.5.dp, colors.edge, RoundedCornerShape(8.dp))
                        .clickable {
                            // This address must stay identical to the one the copy button writes,
                            // or the two buttons would point to different places.
                            openInBrowser(context, "https://agnes-ai.cn")
                        }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Icon(HanaIcons.globe, contentDescription = null, modifier = Modifier.size(13.dp), tint = colors.ink)
                        Text(
                            text = "前往官网认证提额 ↗",
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = colors.ink,
                            maxLines = 1,
                        )
                    }
                }
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.fill)
                        .border(0.5.dp, colors.edge, RoundedCornerShape(8.dp))
                        .clickable {
                            // The same address as the open button goes to the clipboard, then a
                            // short Toast confirms the copy. The Toast needs the context captured
                            // above.
                            clipboard.setText(AnnotatedString("https://agnes-ai.cn"))
                            Toast.makeText(context, "已复制 Agnes AI 网址: agnes-ai.cn", Toast.LENGTH_SHORT).show()
                        }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "复制网址",
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Medium,
                        color = colors.ink2,
                        maxLines = 1,
                    )
                }
            }
        }
    } else if (displayName == "AMD (中国站)") {
        // This branch repeats the first card's layout. It differs only in the header icon, the
        // texts, the pill label and the address.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp)
                .cardSurface(colors, shape)
                .border(0.5.dp, colors.edge, shape)
                .padding(13.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(
                    modifier = Modifier.size(22.dp).background(colors.fill, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(HanaIcons.spark, contentDescription = null, modifier = Modifier.size(12.dp), tint = colors.ink)
                }
                Text(
                    text = "AMD (中国站) · 免费 Key 指南",
                    style = HanaType.bodyStrong.copy(fontSize = 13.sp),
                    color = colors.ink,
                )
                Spacer(Modifier.weight(1f))
                // The pill text is a fixed label and does not read any value from the provider.
                StatusPill(text = "104万Token", tone = PillTone.Ok)
            }
            Text(
                text = "AMD 官方提供云端 Radeon 算力支持，每日赠送充足免费 Token，上下文长达 104 万。登录 Token Factory 复制生成的 Key 粘贴到下方即可。",
                style = HanaType.caption.copy(fontSize = 12.sp, lineHeight = 17.5.sp),
                color = colors.ink2,
                modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.fill)
                        .border(0.5.dp, colors.edge, RoundedCornerShape(8.dp))
                        .clickable {
                            // Keep this address in sync with the copy button below.
                            openInBrowser(context, "https://developer.amd.com.cn/radeon/tokenfactory")
                        }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Icon(HanaIcons.globe, contentDescription = null, modifier = Modifier.size(13.dp), tint = colors.ink)
                        Text(
                            text = "前往官网领 Key ↗",
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = colors.ink,
                            maxLines = 1,
                        )
                    }
                }
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.fill)
                        .border(0.5.dp, colors.edge, RoundedCornerShape(8.dp))
                        .clickable {
                            // This is the same address as the open button above. The Toast text is
                            // different from the first card's.
                            clipboard.setText(AnnotatedString("https://developer.amd.com.cn/radeon/tokenfactory"))
                            Toast.makeText(context, "已复制 AMD 中国站网址", Toast.LENGTH_SHORT).show()
                        }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "复制网址",
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Medium,
                        color = colors.ink2,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

// A tile that shows a role's icon, title, subtitle and value.
@Composable
private fun RoleBentoTile(
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String,
    value: String,
    icon: ImageVector,
    iconBg: Color,
    iconTint: Color,
    free: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    val c = HanaTheme.colors
    val shape = RoundedCornerShape(14.dp)
    // The caller's modifier comes first, so its size or weight applies to the whole card. clip
    // comes before clickable so the ripple stays inside the rounded shape. The testTag comes after
    // clickable, and the 13dp padding comes last so the whole card, padding included, responds to
    // taps.
    Column(
        modifier = modifier
            .cardSurface(c, shape)
            .border(0.5.dp, c.edge, shape)
            .clip(shape)
            .clickable(onClick = onClick)
            .testTag(testTag)
            .padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween keeps the icon box at the left and the pill or chevron at the right.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .background(iconBg, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, null, Modifier.size(15.dp), tint = iconTint)
            }
            // A free role shows a fixed pill in place of the chevron, so free tiles show no
            // chevron. The tile stays clickable either way.
            if (free) StatusPill("完全免费", tone = PillTone.Ok)
            else Icon(HanaIcons.chevron, null, Modifier.size(13.dp), tint = c.ink3)
        }
        // The 1dp spacing keeps the title and subtitle close together, inside the wider 7dp
        // spacing of the outer column.
        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(title, color = c.ink, style = HanaType.bodyStrong.copy(fontSize = 13.5.sp))
            Text(subtitle, color = c.ink3, style = HanaType.caption.copy(fontSize = 11.sp))
        }
        // 当前值单行显示，过长时以省略号结尾。
        Text(
            text = value,
            color = c.accent,
            style = HanaType.bodyStrong.copy(fontSize = 13.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
