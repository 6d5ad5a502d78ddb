/*
 * Wraps an untyped receiver as a (String) -> Unit function that forwards each message to
 * ProviderStore.logPool.
 */
package com.dradedex.agent.settings

internal class ProviderStoreBuildModelLogger(private val receiver: Any) : (String) -> Unit {
    override operator fun invoke(p1: String) = (receiver as ProviderStore).logPool(p1)
}
