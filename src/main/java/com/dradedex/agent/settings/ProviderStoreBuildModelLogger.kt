package com.dradedex.agent.settings

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ProviderStoreBuildModelLogger(receiver: Any) : FunctionReferenceImpl(1, receiver, ProviderStore::class.java, "logPool", "logPool(Ljava/lang/String;)V", 0), (String) -> Unit {
    override operator fun invoke(p1: String) = (receiver as ProviderStore).logPool(p1)
}
