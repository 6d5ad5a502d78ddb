/*
 * Builds bounded replay macros, each as a ShadowMacroDef whose flow is a single RepeatUntil loop.
 * Iteration caps are clamped to 1..20 and timeouts to 500..30,000 ms, and the total step budget is
 * the cap plus two.
 */
package com.dradedex.agent.core.replay

object ShadowMacroLibrary {
    /**
     * Serves dismissPopupStack twice: as the visible-text cue that a popup is present and as the
     * tap targets.
     */
    val DEFAULT_DISMISS_LABELS = listOf("跳过", "关闭", "以后再说", "稍后再说", "暂不", "残忍拒绝", "忽略", "我知道了", "取消", "不再提示")
    val DEFAULT_DISMISS_RESOURCE_ID_HINTS = listOf("close", "dismiss", "skip", "cancel", "iv_close", "btn_close")

    fun scrollUntilText(
        target: String = "{" + "target" + "}",
        maxSwipes: Int = 8,
        direction: String = "up",
        timeoutMs: Long = 15_000,
        supportCount: Int = 1,
    ): ShadowMacroDef {
        // Clamps the swipe count, so maxSwipes 50 becomes 20 and maxTotalSteps becomes 22.
        val bounded = maxSwipes.coerceIn(1, 20)
        // Only "down" swipes from y 260 to 780; any other value, including misspellings, gets the
        // upward swipe.
        val args = if (direction == "down") {
            "{\"startX\":500,\"startY\":260,\"endX\":500,\"endY\":780,\"durationMs\":400}"
        } else {
            "{\"startX\":500,\"startY\":780,\"endX\":500,\"endY\":260,\"durationMs\":400}"
        }
        // params names "target" only while target is still the literal placeholder "{target}", so
        // a caller-supplied target yields an empty list.
        return ShadowMacroDef(
            id = "macro_scroll_until_text",
            name = "scroll_until_text",
            description = "Scroll repeatedly until target text appears in UiTree or maxSwipes is reached.",
            params = if (target == "{" + "target" + "}") listOf("target") else emptyList(),
            supportCount = supportCount,
            flow = listOf(
                FlowNode.RepeatUntil(
                    stopCondition = MacroPredicate.TextContains(target),
                    body = listOf(FlowNode.Step(tool = "phone_swipe", argsJson = args)),
                    maxIterations = bounded,
                    timeoutMs = timeoutMs.coerceIn(500, 30_000),
                )
            ),
            maxTotalSteps = bounded + 2,
            maxDurationMs = timeoutMs.coerceIn(500, 30_000),
        )
    }

    fun dismissPopupStack(
        maxPopups: Int = 5,
        timeoutMs: Long = 10_000,
        dismissLabels: List<String> = DEFAULT_DISMISS_LABELS,
        dismissResourceIds: List<String> = DEFAULT_DISMISS_RESOURCE_ID_HINTS,
        supportCount: Int = 1,
    ): ShadowMacroDef {
        val bounded = maxPopups.coerceIn(1, 20)
        // True while any dismiss label appears in the text or any resource id hint appears in an
        // id.
        val done = MacroPredicate.Or(
            listOf(
                MacroPredicate.AnyTextContains(dismissLabels),
                MacroPredicate.AnyResourceIdContains(dismissResourceIds),
            )
        )
        // The loop taps a matching element until no cue remains (the Not of done) or the clamped
        // cap or timeout is hit.
        return ShadowMacroDef(
            id = "macro_dismiss_popup_stack",
            name = "dismiss_popup_stack",
            description = "Repeatedly dismiss stacked popups/overlays until no dismissible popup cue remains.",
            params = emptyList(),
            supportCount = supportCount,
            flow = listOf(
                FlowNode.RepeatUntil(
                    stopCondition = MacroPredicate.Not(done),
                    body = listOf(
                        FlowNode.TapMatching(
                            texts = dismissLabels,
                            resourceIdHints = dismissResourceIds,
                        )
                    ),
                    maxIterations = bounded,
                    timeoutMs = timeoutMs.coerceIn(500, 30_000),
                )
            ),
            maxTotalSteps = bounded + 2,
            maxDurationMs = timeoutMs.coerceIn(500, 30_000),
        )
    }
}
