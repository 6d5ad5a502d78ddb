/*
 * Each suspending call casts the untyped receiver to ProviderStore.Companion and forwards the
 * kind, API key, base URL and headers unchanged; any other receiver type throws ClassCastException
 * only when invoked.
 */
package com.dradedex.agent.settings

import com.dradedex.agent.core.model.ModelListResult

/** 对 [ProviderStore.Companion.listAvailable] 的函数引用。 */
    internal class ProviderStoreListAvailable(private val receiver: Any) : suspend (ProviderConfig.Kind, String, String, Map<String, String>) -> ModelListResult {
        override suspend operator fun invoke(kind: ProviderConfig.Kind, apiKey: String, baseUrl: String, headers: Map<String, String>): ModelListResult = (receiver as ProviderStore.Companion).listAvailable(kind, apiKey, baseUrl, headers)
    }
