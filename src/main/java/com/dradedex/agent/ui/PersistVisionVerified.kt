/*
 * Writes the vision grounding verified flag on the IO dispatcher, keeping the store write off the
 * calling thread.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.settings.ProviderStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程写入视觉 grounding 验证结果。 */
private suspend fun persistVisionVerified(store: ProviderStore, verified: Boolean) {
    withContext(Dispatchers.IO) { saveVisionGroundingVerified(store, verified) }
}
