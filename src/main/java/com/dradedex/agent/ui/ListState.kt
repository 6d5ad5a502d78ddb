package com.dradedex.agent.ui

/** Where a network step the setup screens wait on stands: listing models, a test, a sign-in. */
sealed interface ListState {
    data object Idle : ListState

    data object Running : ListState

    /** The step failed; [message] says why. */
    data class Failed(val message: String) : ListState
}
