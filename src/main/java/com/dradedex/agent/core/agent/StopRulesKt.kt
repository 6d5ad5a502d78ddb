/*
 * Turns each model-layer error into the Chinese message shown when a task fails, and
 * StopRules.modelFailed passes ModelError instances here. Branches that carry an account, model
 * name or server detail splice it into fixed text, and the private quoted helper trims that detail
 * first. JvmName fixes the JVM class name that holds these top-level functions.
 */
@file:JvmName("StopRulesKt")

package com.dradedex.agent.core.agent

import com.dradedex.agent.core.model.ModelError
import com.dradedex.agent.core.net.ProxyFailure

/** Shortening a detail already ending in a full stop keeps the line out of "。。". */
private fun quoted(detail: String) =
    if (!detail.endsWith("..") && (detail.endsWith(".") || detail.endsWith("。"))) detail.dropLast(1) else detail

fun userReason(e: ModelError): String = when (e) {
    is ModelError.Auth -> "模型服务拒绝了请求:API Key 无效或没有权限。请在设置里检查 API Key 是否填写正确、是否有权使用该模型。"
    is ModelError.QuotaExceeded -> "模型账户额度已用完,请检查服务商账户的余额或套餐。"
    is ModelError.ChatGptLimitReached -> "ChatGPT 额度用完了,稍后再试。" +
        "用量可以在 ChatGPT 设置 › 用量(chatgpt.com/settings/usage)查看;" +
        "Plus 每 5 小时的额度和其他用 ChatGPT 登录的 App 共用。也可以先换一个模型。"
    is ModelError.ChatGptNotEligible -> {
        // A detail such as "Not allowed." loses its final dot through quoted, giving "服务端说明:Not
        // allowed。", and an empty detail drops the whole sentence.
        val detail = e.detail.takeIf(String::isNotEmpty)?.let { "服务端说明:${quoted(it)}。" }.orEmpty()
        "这个账号不能在其他 App 里用 ChatGPT 额度(需要 Plus 或 Pro,并且所在地区和账号设置允许)。" +
            "${detail}可以换一个模型。"
    }
    is ModelError.SignInExpired -> "${e.account} 登录已失效,请在设置 › 模型里重新用 ${e.account} 登录。"
    is ModelError.AccountPlanNotAllowed -> {
        val detail = e.detail.takeIf(String::isNotEmpty)?.let { "服务端说明:${quoted(it)}。" }.orEmpty()
        "你的 ${e.account} 订阅档位不能用这个接口(HTTP 403)。$detail" +
            "可以改用 ${e.account} 的 API Key,或在设置 › 模型里换一个模型。"
    }
    is ModelError.ModelNotAvailable -> {
        // A blank model name reads as 当前模型 rather than leaving empty quotes.
        val m = e.model.ifEmpty { "当前模型" }
        "模型「$m」这个账号没开通或没权限用。去设置 › 模型换一个模型，或到服务商后台开通。"
    }
    is ModelError.ModelNotFound -> {
        // There are three shapes: with server detail the reply is quoted and prefixed by the model
        // when it is known; without detail the text joins with a comma when there is no model
        // name, and with a full stop otherwise.
        val understanding = if (e.model.isEmpty()) "找不到该模型" else "模型「${e.model}」在这个服务商那里不存在"
        val fix = if (e.model.isEmpty()) "请到设置 › 模型检查模型名和 Base URL 是否正确。"
        else "去设置 › 模型,检查模型名(要填完整的模型 ID,比如 Gemini 的模型名类似 gemini-flash-latest)或改用对应的预设。"
        if (e.detail.isNotEmpty()) {
            val prefix = if (e.model.isEmpty()) "" else "调用模型「${e.model}」时"
            "${prefix}服务端回复：${quoted(e.detail)}。可能是模型名不对，或者服务那边暂时不可用。$fix"
        } else if (e.model.isEmpty()) "$understanding,$fix" else "$understanding。$fix"
    }
    is ModelError.ToolsUnsupported -> {
        val m = e.model.ifEmpty { "当前模型" }
        "模型「$m」不支持调用工具,Hana 干活要靠工具。去设置 › 模型换一个会调用工具的模型。"
    }
    is ModelError.ContextTooLong -> "对话内容超出了模型的上下文长度,请换用上下文更长的模型,或把任务拆小一些。"
    is ModelError.ContentRefused -> "模型拒绝处理该内容,请调整任务描述或换一个模型。"
    is ModelError.RateLimited -> "模型服务限流,重试后仍然请求太频繁。请稍后再试,或检查账户的调用频率限制。"
    is ModelError.Network -> "连接模型服务失败,重试后仍然不通。请检查网络和 Base URL。"
    is ModelError.Proxy -> when (e.failure) {
        // Each proxy failure gets its own hint, and AuthFailed covers the HTTP 407 case.
        ProxyFailure.Unreachable ->
            "连不上网络代理,或代理没有转发这个请求,重试后仍然不通。" +
                "请检查代理是否开着、设置 › 网络代理 里的地址和端口是否正确;不需要代理时把它清空。"
        ProxyFailure.AuthFailed ->
            "网络代理拒绝了账号或密码(HTTP 407)。请在设置 › 网络代理 里检查代理地址中的用户名和密码。"
    }
    is ModelError.Server -> "模型服务出错(HTTP ${e.status}),请稍后再试。"
    is ModelError.StreamCut -> "模型的回复还没传完,连接就在上游被断开了,重试后仍然如此。" +
        "常见原因是网络不稳,或中转服务、网关的空闲超时太短(模型长时间思考时容易碰上)。请稍后再试。"
    is ModelError.BadResponse -> "${e.message}。请检查 Base URL 和接口类型是否匹配。"
}
