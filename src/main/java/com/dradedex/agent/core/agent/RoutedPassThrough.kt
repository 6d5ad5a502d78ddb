package com.dradedex.agent.core.agent

/** Passes a routed outcome through unchanged. */
internal suspend fun routedPassThrough(outcome: RoutedOutcome): RoutedOutcome = outcome
