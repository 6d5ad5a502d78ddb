/*
 * Adapts ProviderStore.buildModel to a four-argument function type: each call casts the receiver
 * to ProviderStore and passes the config, nullable string, nullable endpoint and client setup
 * through in order.
 */
package com.dradedex.agent.settings

import com.dradedex.agent.core.model.ChatModel
import com.dradedex.agent.core.model.ModelEndpoint

internal class ProviderStoreModelFactory(private val receiver: Any) : (ProviderConfig, String?, ModelEndpoint?, ClientSetup) -> ChatModel {
    override operator fun invoke(p1: ProviderConfig, p2: String?, p3: ModelEndpoint?, p4: ClientSetup): ChatModel = (receiver as ProviderStore).buildModel(p1, p2, p3, p4)
}
