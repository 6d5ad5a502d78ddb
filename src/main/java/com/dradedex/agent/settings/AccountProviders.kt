package com.dradedex.agent.settings

import com.dradedex.agent.core.model.ModelListResult
import com.dradedex.agent.core.oauth.DeviceChallenge
import com.dradedex.agent.core.oauth.DeviceCodeFlow
import com.dradedex.agent.core.oauth.OpenRouterKeyFlow
import com.dradedex.agent.core.oauth.Pkce

/** Saves (or updates) the account provider of [kind] at [apiBase] with the [key] sign-in gave. */
private suspend fun ProviderStore.saveAccount(kind: ProviderConfig.Kind, name: String, apiBase: String, key: String, signIn: String?): String {
    val listed = ProviderStore.listAvailable(if (kind == ProviderConfig.Kind.Xai) ProviderConfig.Kind.OpenAiCompat else kind, key, apiBase, emptyMap())
    val models = (listed as? ModelListResult.Listed)?.models.orEmpty()
    val existing = providers.value.firstOrNull { it.kind == kind && it.baseUrl == apiBase && it.signIn == signIn }
    val p = saveProvider(
        Provider(existing?.id ?: newProviderId(name), name, kind, apiBase, models.map { ModelOption(it) }, signIn = signIn),
        listOf(key),
        tested = models.isNotEmpty(),
    )
    return p.id
}

/**
 * xAI by device code: shows the code through [publish], hands the challenge to [opened] (which
 * opens its page), waits for approval, saves the provider.
 */
suspend fun ProviderStore.signInXai(flow: DeviceCodeFlow, apiBase: String, publish: (DevicePrompt) -> Unit, opened: (DeviceChallenge) -> Unit = {}): String {
    val challenge = flow.start()
    publish(DevicePrompt.of(challenge))
    opened(challenge)
    val tokens = flow.await(challenge)
    return saveAccount(ProviderConfig.Kind.Xai, "xAI", apiBase, tokens.accessToken, null)
}

/** OpenRouter: trades the [code] its page called back with for a key, and saves the provider. */
suspend fun ProviderStore.signInOpenRouter(flow: OpenRouterKeyFlow, apiBase: String, code: String, pkce: Pkce): String {
    val key = flow.exchange(code, pkce)
    return saveAccount(ProviderConfig.Kind.OpenAiCompat, "OpenRouter", apiBase, key, "openrouter")
}

/** ChatGPT by device code: shows the code through [publish], waits for approval, saves the ChatGPT provider. */
suspend fun ProviderStore.signInChatGpt(flow: DeviceCodeFlow, apiBase: String, publish: (DevicePrompt) -> Unit): String {
    val challenge = flow.start()
    publish(DevicePrompt.of(challenge))
    val tokens = flow.await(challenge)
    return saveAccount(ProviderConfig.Kind.ChatGpt, "ChatGPT", apiBase, tokens.accessToken, null)
}
