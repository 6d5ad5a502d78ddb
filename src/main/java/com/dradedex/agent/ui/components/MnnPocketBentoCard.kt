/*
 * Renders a settings card for the on-device MNN-Pocket engine: a header with an enable switch, a
 * download panel that changes with the store's download state, and two telemetry visuals. Three
 * inputs drive everything: the local switch state `edgeEnabled`, the collected `downloadState`
 * flow, and the `isReady`/`isNativeLoaded` flags. Together these pick the status pill, the panel
 * branch, the chart mode, the waterfall stages and the footer text. Taps on the panel buttons call
 * the store directly or launch its suspend helpers in the composable's coroutine scope.
 */
package com.dradedex.agent.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.edge.DownloadState
import com.dradedex.agent.edge.MnnPocketEngine
import com.dradedex.agent.settings.FeatureFlags
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.ui.theme.HanaShapes
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType
import kotlinx.coroutines.launch

/**
 * 端侧神经网可视控制中心 (MNN-Pocket 模式)
 */
@Composable
fun MnnPocketBentoCard(
    modifier: Modifier = Modifier,
    engine: MnnPocketEngine? = null,
) {
    val context = LocalContext.current
    // This scope is tied to the card's composition, so download and retry coroutines launched from
    // it are cancelled when the card leaves the screen.
    val scope = rememberCoroutineScope()
    val colors = HanaTheme.colors
    val shape = RoundedCornerShape(14.dp)

    // With no key, `FeatureFlags.get(context)` runs once and the same instance is reused across
    // recompositions.
    val flags = remember { FeatureFlags.get(context) }
    // This is seeded once from the persisted flag. Later changes made to the flag elsewhere are
    // not re-read while this card stays composed; only the switch below updates it.
    var edgeEnabled by remember { mutableStateOf(flags.edgePocketEnabled()) }

    // Keyed on `engine`, so passing a different engine rebuilds this. A null argument falls back
    // to the `MnnPocketEngine.getInstance(context)` singleton.
    val realEngine = remember(engine) { engine ?: MnnPocketEngine.getInstance(context) }
    val store = realEngine.store

    // Collecting the flow as state makes every emission recompose the card, and that re-runs the
    // status, panel and footer selections below.
    val downloadState by store.downloadState.collectAsState()
    val isReady = store.isReady
    val isNativeLibLoaded = MnnPocketEngine.isNativeLoaded
    // All three conditions must hold. A ready store with no native library, or any state while the
    // switch is off, counts as inactive.
    val isPulseActive = isReady && isNativeLibLoaded && edgeEnabled

    Column(
        modifier = modifier
            .testTag("mnn-pocket-bento-card")
            .fillMaxWidth()
            .padding(top = 10.dp)
            .cardSurface(colors, shape)
            .border(0.5.dp, colors.edge, shape)
            .clip(shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // 顶部：标题与开关
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .background(if (edgeEnabled) colors.accentSoft else colors.fill, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(HanaIcons.spark, null, Modifier.size(20.dp), tint = if (edgeEnabled) colors.accent else colors.ink3)
                }

                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("端侧神经核", color = colors.ink, style = HanaType.bodyStrong.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
                        
                        // The first match wins. Disabled overrides everything, and an active
                        // download or verification comes before readiness. For example, enabled,
                        // ready and native library missing gives "规则兜底". An `Error` state only
                        // shows "异常" when the store is not ready.
                        val (statusLabel, statusColor) = when {
                            !edgeEnabled -> "已停用" to PillTone.Neutral
                            downloadState is DownloadState.Downloading -> "下载中" to PillTone.Accent
                            downloadState is DownloadState.Verifying -> "校验中" to PillTone.Accent
                            isReady && !isNativeLibLoaded -> "规则兜底" to PillTone.Neutral
                            isReady && isNativeLibLoaded -> "协同中" to PillTone.Ok
                            downloadState is DownloadState.Error -> "异常" to PillTone.Warn
                            else -> "未下载" to PillTone.Neutral
                        }
                        StatusPill(statusLabel, statusColor)
                    }
                    // The subtitle depends only on whether the native library loaded. It stays the
                    // same when the switch is off.
                    Text(
                        text = if (isNativeLibLoaded) {
                            "阿里 MNN-Pocket · 173MB INT4 QAT"
                        } else {
                            "纯规则兜底模式 · 原生 MNN 库未载入"
                        },
                        color = colors.ink3,
                        style = HanaType.caption.copy(fontSize = 11.5.sp),
                    )
                }
            }

            // The lambda sets local state first, so the UI recomposes at once, then persists the
            // choice through `flags`. Both must stay in step, or the card and stored setting will
            // disagree.
            HanaSwitch(
                edgeEnabled,
                { newValue ->
                    edgeEnabled = newValue
                    flags.setEdgePocketEnabled(newValue)
                },
            )
        }

        // 状态面板（动态状态机）
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(colors.fill)
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Binding to a local `state` allows smart casts in each branch, which the delegated
            // `downloadState` property cannot get, so `state.progress` and `state.message` can be
            // read.
            when (val state = downloadState) {
                is DownloadState.NotDownloaded -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text("端侧权重未下载 (约173MB)", color = colors.ink2, style = HanaType.caption.copy(fontSize = 12.sp))
                        // The tap launches `PocketWeightsDownload(store)` as the coroutine body in
                        // `scope`. Leaving the screen mid-download cancels that coroutine along
                        // with the scope.
                        Box(
                            modifier = Modifier
                                .clip(HanaShapes.pill)
                                .background(colors.accentSoft)
                                .clickable { scope.launch(block = PocketWeightsDownload(store)) }
                                .padding(horizontal = 10.dp, vertical = 4.dp)
                                .testTag("btn-download-weights"),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("一键拉取", color = colors.accent, style = HanaType.caption.copy(fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold))
                        }
                    }
                }
                is DownloadState.Downloading -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // `(state.progress * 100).toInt()` truncates, so a progress of 0.456 shows
                        // 45%. Speed is `speedBps` divided by 1024 to show kilobytes per second.
                        Text("正在下载 ${(state.progress * 100).toInt()}% · ${state.speedBps / 1024} KB/s", color = colors.accent, style = HanaType.caption.copy(fontSize = 11.5.sp, fontWeight = FontWeight.Medium))
                        // Cancel calls the store synchronously. Any state change after that
                        // reaches this card only through `downloadState`.
                        Box(
                            modifier = Modifier
                                .clip(HanaShapes.pill)
                                .background(colors.surface)
                                .clickable { store.cancelDownload() }
                                .padding(horizontal = 8.dp, vertical = 3.dp)
                                .testTag("btn-cancel-download"),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("取消", color = colors.ink3, style = HanaType.caption.copy(fontSize = 11.sp))
                        }
                    }
                    // `progress` is passed as a lambda, so the indicator reads the current value
                    // when it draws and does not take a copy at composition.
                    LinearProgressIndicator(
                        progress = { state.progress },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(HanaShapes.pill),
                        color = colors.accent,
                        trackColor = colors.edge,
                    )
                }
                is DownloadState.Verifying -> {
                    // Verification has no button, so nothing on this card can interrupt it.
                    Text("正在校验 SHA-256 完整性...", color = colors.accent, style = HanaType.caption.copy(fontSize = 11.5.sp))
                }
                is DownloadState.Ready -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // Dividing by 1024 * 1024 (1,048,576) turns the store's byte count into
                        // mebibytes. The call runs on each recomposition of this branch.
                        Text("神经核就绪 · 本地占用 ${(store.getDiskUsageBytes() / (1024 * 1024))}MB", color = colors.ok, style = HanaType.caption.copy(fontSize = 11.5.sp))
                        // Purge calls the store directly. The panel switches branch only when the
                        // store emits a new `downloadState`.
                        Box(
                            modifier = Modifier
                                .clip(HanaShapes.pill)
                                .background(colors.surface)
                                .clickable { store.purgeWeights() }
                                .padding(horizontal = 8.dp, vertical = 3.dp)
                                .testTag("btn-purge-weights"),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("清除权重", color = colors.ink3, style = HanaType.caption.copy(fontSize = 11.sp))
                        }
                    }
                }
                is DownloadState.Error -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // `weight(1f)` with `maxLines = 1` keeps a long error message from pushing
                        // the retry button out of the row.
                        Text("下载失败: ${state.message}", color = colors.warn, style = HanaType.caption.copy(fontSize = 11.5.sp), maxLines = 1, modifier = Modifier.weight(1f))
                        // Retry launches `PocketWeightsRetry(store)` in the same scope as the
                        // download button, so it is cancelled the same way.
                        Box(
                            modifier = Modifier
                                .clip(HanaShapes.pill)
                                .background(colors.accentSoft)
                                .clickable { scope.launch(block = PocketWeightsRetry(store)) }
                                .padding(horizontal = 8.dp, vertical = 3.dp)
                                .testTag("btn-retry-download"),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("重试", color = colors.accent, style = HanaType.caption.copy(fontSize = 11.sp))
                        }
                    }
                }
            }
        }

        // 举证控件
        EdgePulseChart(
            historyLatenciesMs = if (isPulseActive) emptyList() else listOf(0.8f, 0.9f, 0.7f, 1.0f, 0.8f),
            edgeActive = isPulseActive,
            neuralMode = isNativeLibLoaded,
            modifier = Modifier.fillMaxWidth(),
        )

        // The stage values are fixed literals, not measurements. Only the second stage differs
        // between modes: 12 for the edge filter and 1 for the rule filter, so the totals are 252
        // and 241.
        TelemetryWaterfall(
            stages = if (isPulseActive) {
                listOf(
                    TelemetryStage("Perceive 感知", 35, 0xFF3B82F6),
                    TelemetryStage("Edge Filter 神经反射", 12, 0xFF10B981),
                    TelemetryStage("Cloud TTFT 云端", 160, 0xFFF59E0B),
                    TelemetryStage("Inject 动作注入", 45, 0xFF8B5CF6),
                )
            } else {
                listOf(
                    TelemetryStage("Perceive 感知", 35, 0xFF3B82F6),
                    TelemetryStage("Rule Filter 规则兜底", 1, 0xFF6B7280),
                    TelemetryStage("Cloud TTFT 云端", 160, 0xFFF59E0B),
                    TelemetryStage("Inject 动作注入", 45, 0xFF8B5CF6),
                )
            },
            modifier = Modifier.fillMaxWidth(),
        )

        // Text and color follow the same precedence: off gives the warn-colored cloud message.
        // When on, active gives the reflex message, ready without the native library gives the
        // rule-mode message, and anything else gives the not-ready message.
        Text(
            text = if (edgeEnabled) {
                if (isPulseActive) {
                    "端侧动作反射神经核已激活，12ms 极速开局判定与弹窗消解，敏感数据零出端。"
                } else if (isReady && !isNativeLibLoaded) {
                    "MNN 原生库未加载，已自动切换至高精度纯规则引擎兜底模式（时延 < 1ms）。"
                } else {
                    "端侧模型未就绪，系统已自动无感降级至高精度纯规则兜底或云端全量推理。"
                }
            } else {
                "端侧核已停用，意图与弹窗判断全量交由云端主模型（可能略微增加网络耗时）。"
            },
            color = if (edgeEnabled) colors.ink3 else colors.warn,
            style = HanaType.caption.copy(fontSize = 11.sp),
            lineHeight = 15.sp,
        )
    }
}
