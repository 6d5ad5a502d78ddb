package com.dradedex.agent.ui

import com.dradedex.agent.settings.RoleChoice

/** What the role picker does: pick a listed model, pick one typed by hand, pick Main's backup, set a choice, add a provider. */
class RolePickerActions(
    val pick: (providerId: String, model: String) -> Unit,
    val pickManual: (providerId: String, model: String) -> Unit,
    val pickBackup: (providerId: String, model: String) -> Unit,
    val choose: (RoleChoice) -> Unit,
    val addProvider: () -> Unit,
)
