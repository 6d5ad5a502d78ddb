/*
 * Forwards each log message to logPool on the receiver, cast to ProviderStore at call time.
 */
package com.dradedex.agent.settings

internal class ProviderStoreModelForLogger(private val receiver: Any) : (String) -> Unit {
    override operator fun invoke(p1: String) = (receiver as ProviderStore).logPool(p1)
}
