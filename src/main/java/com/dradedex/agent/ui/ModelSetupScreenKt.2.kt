package com.dradedex.agent.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.ui.components.PillTone
import com.dradedex.agent.ui.components.StatusPill
import com.dradedex.agent.ui.components.cardSurface
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType

// Guide card for providers that offer free model access; renders nothing for other providers.
@Composable
private fun FreeModelGuideNotice(displayName: String) {
    // Composition locals must be read here in composable scope, because the click lambdas below
    // are not composable and cannot call `.current` themselves.
    val colors = HanaTheme.colors
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // One shape is shared by `cardSurface` and `border` so the outline follows the same 14.dp
    // corners as the fill.
    val shape = RoundedCornerShape(14.dp)

    // Exact string match on the display name, including its parenthesized suffix. Renaming the
    // provider elsewhere makes this card silently disappear. Any other name falls through both
    // branches and emits nothing.
    if (displayName == "Agnes AI (中国站)") {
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
                    // The icon is decorative, with null `contentDescription`, because the title
                    // text beside it carries the meaning for accessibility.
                    Icon(HanaIcons.globe, contentDescription = null, modifier = Modifier.size(12.dp), tint = colors.ink)
                }
                Text(
                    text = "Agnes AI · 提额与防限流说明",
                    style = HanaType.bodyStrong.copy(fontSize = 13.sp),
                    color = colors.ink,
                )
                // A weighted spacer pushes the status pill to the right edge of the title row.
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
                // The modifier order matters. `clip` comes before `background` and `clickable` so
                // the fill and ripple keep the rounded corners. `padding` comes after `clickable`
                // so the whole padded area is tappable. `weight(1f)` gives this button all width
                // left over after the copy button.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.fill)
                        .border(0.5.dp, colors.edge, RoundedCornerShape(8.dp))
                        .clickable {
                            // The same address is copied by the button beside it, so keep the two
                            // literals in step.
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
                // This button has no weight, so it is only as wide as its text plus 14.dp on each
                // side.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.fill)
                        .border(0.5.dp, colors.edge, RoundedCornerShape(8.dp))
                        .clickable {
                            // This must match the address the open button launches, or users copy
                            // a different page than the one offered.
                            clipboard.setText(AnnotatedString("https://agnes-ai.cn"))
                            // The toast repeats the address in shortened form, so update it
                            // together with the literal above.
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
        // This branch uses the same layout as the branch above. Only the icon, texts and address
        // differ, so keep layout changes mirrored in both.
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
                // The pill and the body text both state the context size. Change them together.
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
                            // As above, the copy button repeats this address, so both literals
                            // must stay identical.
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
