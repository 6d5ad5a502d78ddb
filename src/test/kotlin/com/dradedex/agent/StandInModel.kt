package com.dradedex.agent

import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.settings.ModelOption
import com.dradedex.agent.settings.Provider
import com.dradedex.agent.settings.ProviderConfig
import com.dradedex.agent.settings.ProviderPresets
import com.dradedex.agent.settings.ProviderStore
import com.dradedex.agent.settings.RoleChoice

/**
 * Saves the model stand-in at [baseUrl] as a tested provider of [kind] (key "sk-test") and makes
 * its stub-large the Main model. The key cipher needs `AndroidKeyStoreStandIn.install()` first.
 */
fun ProviderStore.useStandInAsMain(baseUrl: String, kind: ProviderConfig.Kind = ProviderPresets.custom.kind) {
    val p = saveProvider(
        Provider(newProviderId("Stand-in"), "Stand-in", kind, baseUrl, listOf(ModelOption("stub-large"))),
        listOf("sk-test"), tested = true,
    )
    check(choose(ModelRole.Main, RoleChoice.Model(configOf(p.id, "stub-large").id))) { "stub-large not chosen as Main" }
}
