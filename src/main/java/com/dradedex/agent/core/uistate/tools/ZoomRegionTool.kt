/*
 * Crops a rectangle out of a screenshot and hands the model the cropped image, along with JSON
 * metadata. execute takes the rectangle from the four required coordinates, which must form a
 * positive-area box. When no screenshotId is given, it refuses protected screens. It then takes
 * the source PNG either from the recalled shots or from the session's cached current screenshot,
 * crops it, and attaches the source and cropped sizes. Bad coordinates throw ArgError, while every
 * later failure returns a recoverable failure JSON instead of throwing.
 */
package com.dradedex.agent.core.uistate.tools

import com.dradedex.agent.core.tool.ArgError
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.Risk
import com.dradedex.agent.core.tool.ToolContext
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.int_
import com.dradedex.agent.core.uistate.ScreenFamily
import com.dradedex.agent.core.uistate.screen
import com.dradedex.agent.core.uistate.session
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * `zoom_region` — 按坐标裁剪指定矩形并返回局部图像
 *
 * 由大模型指定一个矩形 `[x1, y1, x2, y2]`，本工具从指定的历史截图（`screenshotId`）或当前画面中裁剪该区域，
 * 以图片形式回传给大模型，供其更清楚地读取局部信息。
 *
 * 坐标采用归一化坐标（0-999，也接受 0-1 或像素坐标）；返回结果中还会带上源图与裁剪图的宽高。
 *
 * 仅在启用视觉且装配了图像裁剪能力时可用；各类失败均返回 `recoverable = true` 的失败 JSON。
 */
class ZoomRegionTool(f: ScreenFamily) : ScreenTool(f, "zoom_region") {
    override val verb = Verb.Screenshot
    override val label = "局部放大截图"
    override val risk = Risk.Read
    override val yieldsToSteer = true

    /**
     * 视觉启用且图像裁剪能力已装配时才可用。
     */
    override fun usable(ctx: ToolContext): Boolean =
        ctx.config.visionEnabled && ctx.config.imageOps != null

    /**
     * Built on first access; only the four coordinates are listed as required, and screenshotId is
     * optional with a minimum of 1.
     */
    override val def by lazy {
        ToolDef(
            name, describe(), mapOf(
                "x1" to int_("Left edge of the crop box (normalized 0-999, or 0-1 / pixel coordinate).", 0, 999),
                "y1" to int_("Top edge of the crop box (normalized 0-999, or 0-1 / pixel coordinate).", 0, 999),
                "x2" to int_("Right edge of the crop box (normalized 0-999, or 0-1 / pixel coordinate).", 0, 999),
                "y2" to int_("Bottom edge of the crop box (normalized 0-999, or 0-1 / pixel coordinate).", 0, 999),
                "screenshotId" to int_(
                    "Optional screenshotId from an earlier read to crop from; omit to capture or reuse the current screen.",
                    1,
                    Int.MAX_VALUE,
                ),
            ), listOf("x1", "y1", "x2", "y2")
        )
    }

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        // 1) 解析并校验矩形。四个坐标都必须给出且有效，否则无法裁剪。
        val x1 = a.coord("x1") ?: throw ArgError("x1", "required")
        val y1 = a.coord("y1") ?: throw ArgError("y1", "required")
        val x2 = a.coord("x2") ?: throw ArgError("x2", "required")
        val y2 = a.coord("y2") ?: throw ArgError("y2", "required")
        // Rejects empty or inverted boxes: [100, 200, 100, 300] fails because x2 == x1. The error
        // is reported under "x2" even when only the y values are wrong.
        if (x2 <= x1 || y2 <= y1) throw ArgError(
            "x2", "crop box must have x2 > x1 and y2 > y1 (got [$x1, $y1, $x2, $y2])"
        )
        // A null value here means the crop uses the current screen, and that choice decides both
        // the protection check and where the source image comes from.
        val recallId = a.int_("screenshotId", 1, Int.MAX_VALUE)
        // 取裁剪能力；未装配则直接给出可恢复错误。
        val imageOps = ctx.config.imageOps ?: run {
            return errorResult("image_ops_unavailable", "图像裁剪能力不可用。")
        }

        // 2) 未指定 screenshotId 时，受隐私保护的界面禁止裁剪：冻结态看最后一次快照的保护标记，
        //    否则实时查询屏幕。
        if (recallId == null) {
            // When the session is frozen and has no last snapshot, `null == true` is false, so the
            // screen counts as unprotected. Recalled screenshots skip this check entirely.
            val snap = ctx.session
                .let { if (it.isFrozen()) it.lastSnapshot?.protected == true else ctx.screen.isProtected() }
            if (snap) {
                // Built inline rather than through errorResult because it carries the extra
                // "protected" field.
                return ToolExecution(buildJsonObject {
                    put("ok", false); put("error", "protected_content"); put("protected", true)
                    put("message", "当前界面受系统隐私保护，禁止截取局部画面。")
                    put("recoverable", true)
                })
            }
        }

        // 3) 拿到要裁剪的源图：指定 screenshotId 时从历史截图中查找，否则取会话缓存的当前截图。
        val sourcePng: ByteArray = if (recallId != null) {
            // The first recall whose id matches is used; an unknown or dropped id gives
            // screenshot_not_found.
            ctx.shots.recalls.firstOrNull { it.id == recallId }?.png
                ?: return errorResult("screenshot_not_found", "未找到编号为 #$recallId 的历史截图，或该截图已过期。")
        } else {
            ctx.session.screenshotPngCached()
                ?: return errorResult("screenshot_unavailable", "当前无法获取屏幕截图。")
        }

        // 4) 裁剪。
        val cropped = runCatching { imageOps.crop(sourcePng, intArrayOf(x1, y1, x2, y2)) }.getOrElse { e ->
            return errorResult("crop_failed", "局部裁剪失败：${e.message ?: e::class.simpleName}")
        }

        // 5) 组装裁剪元数据并随结果回传裁剪后的图片；宽高取不到时省略。
        val srcDim = runCatching { imageOps.size(sourcePng) }.getOrNull()
        val outDim = runCatching { imageOps.size(cropped) }.getOrNull()
        return ToolExecution(
            buildJsonObject {
                put("ok", true)
                put("x1", x1); put("y1", y1); put("x2", x2); put("y2", y2)
                if (recallId != null) put("sourceScreenshotId", recallId)
                // "frozen" is reported only for current-screen crops, and the session state is
                // read again at this point.
                if (ctx.session.isFrozen() && recallId == null) put("frozen", true)
                srcDim?.let { (w, h) -> put("sourceWidth", w); put("sourceHeight", h) }
                outDim?.let { (w, h) -> put("croppedWidth", w); put("croppedHeight", h) }
            }, cropped
        )
    }

    /**
     * Shared shape for recoverable failures: ok false, the error code, a human-readable message
     * and recoverable true.
     */
    private fun errorResult(code: String, message: String): ToolExecution =
        ToolExecution(buildJsonObject {
            put("ok", false)
            put("error", code)
            put("message", message)
            put("recoverable", true)
        })
}
