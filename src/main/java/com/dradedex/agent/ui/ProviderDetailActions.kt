/*
 * Bundles callbacks for provider detail actions; every one defaults to a no-op, so callers supply
 * only those they handle, such as use, which receives a ModelRole and a string.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.core.model.ModelRole

class ProviderDetailActions(
    val refresh: () -> Unit = {},
    val changeKey: (String) -> Unit = {},
    val remove: () -> Unit = {},
    val use: (ModelRole, String) -> Unit = { _, _ -> },
    val setVision: (String, Boolean) -> Unit = { _, _ -> },
    val showAll: () -> Unit = {},
    val retest: () -> Unit = {},
    val signIn: () -> Unit = {},
    val signOut: () -> Unit = {},
    val manageUsage: () -> Unit = {},
    val useAsMain: () -> Unit = {},
)
