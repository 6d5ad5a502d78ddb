package com.dradedex.agent.settings

/** What a [ModelRole] is set to: off, the main model again, or a chosen model. */
sealed interface RoleChoice {
    /** Leave this capability unused. */
    data object Off : RoleChoice

    /** Serve this role with the Main model instead of its own. */
    data object SameAsMain : RoleChoice

    /** A chosen model, by its config id. */
    data class Model(val configId: String) : RoleChoice
}
