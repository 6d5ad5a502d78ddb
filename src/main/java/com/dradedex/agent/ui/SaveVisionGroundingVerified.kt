/*
 * Passes the verified flag straight to the provider store's setter.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.settings.ProviderStore

/** 持久化视觉 grounding 验证状态。 */
internal suspend fun saveVisionGroundingVerified(store: ProviderStore, verified: Boolean) {
    store.setVisionGroundingVerified(verified)
}
