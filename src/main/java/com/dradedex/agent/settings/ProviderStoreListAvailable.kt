package com.dradedex.agent.settings

import com.dradedex.agent.core.model.ModelListResult
import kotlin.jvm.internal.FunctionReferenceImpl

/** 对 [ProviderStore.Companion.listAvailable] 的函数引用。 */
    internal class ProviderStoreListAvailable(receiver: Any) : FunctionReferenceImpl(5, receiver, ProviderStore.Companion::class.java, "listAvailable", "listAvailable(Lcom/dradedex/agent/settings/ProviderConfig\$Kind;Ljava/lang/String;Ljava/lang/String;Ljava/util/Map;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;", 0), suspend (ProviderConfig.Kind, String, String, Map<String, String>) -> ModelListResult {
        override suspend operator fun invoke(kind: ProviderConfig.Kind, apiKey: String, baseUrl: String, headers: Map<String, String>): ModelListResult = (receiver as ProviderStore.Companion).listAvailable(kind, apiKey, baseUrl, headers)
    }
