package com.dradedex.agent.settings

import com.dradedex.agent.core.model.ChatModel
import com.dradedex.agent.core.model.ModelEndpoint
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ProviderStoreModelFactory(receiver: Any) : FunctionReferenceImpl(4, receiver, ProviderStore::class.java, "buildModel", "buildModel(Lcom/dradedex/agent/settings/ProviderConfig;Ljava/lang/String;Lcom/dradedex/agent/core/model/ModelEndpoint;Lcom/dradedex/agent/settings/ClientSetup;)Lcom/dradedex/agent/core/model/ChatModel;", 0), (ProviderConfig, String?, ModelEndpoint?, ClientSetup) -> ChatModel {
    override operator fun invoke(p1: ProviderConfig, p2: String?, p3: ModelEndpoint?, p4: ClientSetup): ChatModel = (receiver as ProviderStore).buildModel(p1, p2, p3, p4)
}
