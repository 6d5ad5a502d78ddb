package com.dradedex.agent.ui

import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.settings.RoleChoice

/** Switches a role to the given choice in the store. */
fun ModelSetupViewModel.chooseRole(role: ModelRole, choice: RoleChoice) = store.choose(role, choice)
