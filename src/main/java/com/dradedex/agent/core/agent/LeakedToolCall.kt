/*
 * Flags raw tool-call markup leaked into assistant text by finding the earliest known marker, then
 * searching from there for registered tool names as whole words and reporting whichever appears
 * first.
 */
package com.dradedex.agent.core.agent

/**
 * 检测混进助手文本里的原始工具调用块。
 *
 * 文本中须先出现某个工具调用块标记，其后再以整词形式出现一个已注册的工具名，才算命中。
 *
 * @return 命中的工具名；未检测到返回 null。
 */
object LeakedToolCall {
    /** 原始工具调用块的起始标记。 */
    private val MARKERS =
        listOf(
            "<tool_call>",
            "<function=",
            "<|python_tag|>",
            "[TOOL_CALLS]",
            // 全角竖线（U+FF5C）与 U+2581 分隔的标记。
            "<｜tool▁calls▁begin｜>",
            "<｜tool▁call▁begin｜>",
            "<|tool_calls_section_begin|>",
            "<|tool_call_begin|>",
        )

    /**
     * Empty names are dropped, and a name that occurs only before the first marker does not count.
     */
    fun find(
        text: String,
        toolNames: Collection<String>,
    ): String? {
        // With no marker anywhere, null returns before any name regex is built.
        val start = MARKERS.mapNotNull { marker -> text.indexOf(marker).takeIf { it >= 0 } }.minOrNull() ?: return null
        // 从最早的标记处起找已注册的工具名，取最早命中的那个。
        return toolNames
            .filter { it.isNotEmpty() }
            .mapNotNull { name ->
                wholeWord(name).find(text, start)?.range?.first?.let { name to it }
            }.minByOrNull { it.second }
            ?.first
    }

    /**
     * 仅匹配独立 token，免得 `click` 命中 `clicks` 之类的子串。
     * （用 [A-Za-z0-9_] 环视而非 \b，名字可能以非词字符结尾。）
     */
    private fun wholeWord(name: String): Regex = Regex("(?<![A-Za-z0-9_])${Regex.escape(name)}(?![A-Za-z0-9_])")
}
