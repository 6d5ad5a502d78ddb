/*
 * Holds an ordered table of provider presets and two lookups that map a configured URL back to a
 * preset. Each entry pairs a wire protocol and base URL with default capabilities built by caps,
 * plus an optional session header, self-hosted flag and family tokens. forBaseUrl compares the
 * whole URL string, while forHost compares only the parsed host and skips self-hosted entries.
 * Both return the first match in list order, so the order of all decides ties. The custom entry is
 * found by position, so it must stay last.
 */
package com.dradedex.agent.settings

import com.dradedex.agent.core.model.Capabilities
import com.dradedex.agent.core.model.PromptCaching
import com.dradedex.agent.settings.ProviderConfig.Kind.Anthropic
import com.dradedex.agent.settings.ProviderConfig.Kind.Gemini
import com.dradedex.agent.settings.ProviderConfig.Kind.OpenAiCompat
import com.dradedex.agent.settings.ProviderConfig.Kind.OpenAiResponses
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ProviderPresets {

    /**
     * Builds a Capabilities with streaming always on and thinking off by default; arguments left
     * out give a 64,000-token window, implicit caching and no context trigger. Positional calls
     * such as caps(true, 128_000) set vision and then context, in that order.
     */
    private fun caps(
        vision: Boolean = false,
        context: Int = 64_000,
        caching: PromptCaching = PromptCaching.Implicit,
        triggerTokens: Int? = null,
    ) = Capabilities(
        streaming = true,
        vision = vision,
        contextWindow = context,
        thinkingByDefault = false,
        promptCaching = caching,
        contextTriggerTokens = triggerTokens,
    )

    /** 全部预设；最后一项为自定义（[custom]）。 */
    val all: List<ProviderPreset> = listOf(
        ProviderPreset("DeepSeek", OpenAiCompat, "https://api.deepseek.com", caps(), familyTokens = listOf("deepseek")),
        ProviderPreset("", OpenAiCompat, "https://api.agnes-ai.cn/v1", caps(vision = true, context = 512_000, triggerTokens = 128_000), familyTokens = listOf("agnes")),
        ProviderPreset("", OpenAiCompat, "", caps(vision = true, context = 128_000), familyTokens = listOf("agnes")),
        ProviderPreset("", OpenAiCompat, "https://developer.amd.com.cn/radeon/api/v1", caps(vision = true, context = 1_048_576)),
        ProviderPreset("", OpenAiCompat, "https://dashscope.aliyuncs.com/compatible-mode/v1", caps(caching = PromptCaching.Explicit), familyTokens = listOf("qwen")),
        ProviderPreset("Kimi", OpenAiCompat, "https://api.moonshot.cn/v1", caps(), familyTokens = listOf("kimi", "moonshot")),
        ProviderPreset("", OpenAiCompat, "https://open.bigmodel.cn/api/paas/v4", caps(), familyTokens = listOf("")),
        ProviderPreset("", OpenAiCompat, "https://api.siliconflow.cn/v1", caps()),
        ProviderPreset("", OpenAiCompat, "https://ark.cn-beijing.volces.com/api/v3", caps(true, 128_000), familyTokens = listOf("doubao")),
        ProviderPreset("MiniMax", OpenAiCompat, "https://api.minimax.cn/v1", caps(true, 200_000), familyTokens = listOf("minimax")),
        ProviderPreset("", OpenAiCompat, "https://api.stepfun.com/v1", caps(), familyTokens = listOf("step")),
        ProviderPreset("", OpenAiCompat, "https://tokenhub.tencentmaas.com/v1", caps(context = 256_000), familyTokens = listOf("hunyuan")),
        ProviderPreset("", OpenAiCompat, "https://qianfan.baidubce.com/v2", caps(), familyTokens = listOf("ernie")),
        ProviderPreset("OpenRouter", OpenAiCompat, "https://openrouter.ai/api/v1", caps()),
        // 注入会话标识头。
        ProviderPreset("OpenCode Go", OpenAiCompat, "https://opencode.ai/zen/go/v1", caps(), sessionHeader = "x-opencode-session"),
        ProviderPreset("Anthropic", Anthropic, "https://api.anthropic.com", caps(true, 200_000), familyTokens = listOf("claude")),
        ProviderPreset("Gemini", Gemini, "https://generativelanguage.googleapis.com", caps(true, 128_000), familyTokens = listOf("gemini")),
        ProviderPreset("OpenAI", OpenAiResponses, "https://api.openai.com/v1", caps(true, 400_000), familyTokens = listOf("")),
        ProviderPreset("", OpenAiCompat, "https://api.x.ai/v1", caps(true, 256_000), familyTokens = listOf("grok")),
        ProviderPreset("Mistral", OpenAiCompat, "https://api.mistral.ai/v1", caps(true, 128_000), familyTokens = listOf("mistral")),
        ProviderPreset("", OpenAiCompat, "https://api.groq.com/openai/v1", caps(context = 128_000)),
        // 本地/内网：仅默认能力。
        ProviderPreset("Ollama", OpenAiCompat, "http://127.0.0.1:11434/v1", caps(), selfHosted = true),
        // LM Studio：本机 1234（Ollama=11434）。selfHosted 排除出按域名匹配。
        ProviderPreset("LM Studio", OpenAiCompat, "http://127.0.0.1:1234/v1", caps(), selfHosted = true),
        // 本地端侧/轻量模型（Local SLM）：selfHosted 排除出按域名匹配；context 32K。
        ProviderPreset("本地端侧模型 (Local SLM)", OpenAiCompat, "http://127.0.0.1:8080/v1", caps(context = 32_768), selfHosted = true, familyTokens = listOf("qwen", "ui-tars")),
        // 自定义：空 baseUrl，默认能力。
        ProviderPreset("", OpenAiCompat, "", caps()),
    )

    fun forBaseUrl(url: String): ProviderPreset? =
        all.firstOrNull { it.baseUrl.isNotEmpty() && url.trimEnd(*charArrayOf()) == it.baseUrl.trimEnd(*charArrayOf()) }

    /**
     * 按 URL 的域名匹配预设；自托管预设和 baseUrl 为空的预设不参与匹配。
     */
    fun forHost(url: String): ProviderPreset? = url.trim().toHttpUrlOrNull()?.host?.let { host ->
        all.firstOrNull {
            !it.selfHosted &&
                it.baseUrl.isNotEmpty() &&
                it.baseUrl.toHttpUrlOrNull()?.host == host
        }
    }

    /** 「自定义」预设，即 [all] 的最后一项。 */
    val custom: ProviderPreset get() = all.last()
}
