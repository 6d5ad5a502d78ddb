package com.dradedex.agent.core.uistate

/** Where one old element is on the new screen. */
sealed interface Relocation {
    /**
     * New-screen index; next keeps a ref only when it matches.
     */
    data class Found(val index: Int) : Relocation
    data object Gone : Relocation
    /** Two or more new elements tie for one old element. */
    data object Ambiguous : Relocation
    data object Moved : Relocation
}
