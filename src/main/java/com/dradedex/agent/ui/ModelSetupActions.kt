package com.dradedex.agent.ui

import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.settings.ModelContextSettings
import com.dradedex.agent.settings.ProviderConfig

/** What the model setup page does, wired by [ModelSetupScreen] to its view model and navigation. */
class ModelSetupActions(
    val selectPreset: (String) -> Unit,
    val setKind: (ProviderConfig.Kind) -> Unit,
    val setBaseUrl: (String) -> Unit,
    val setApiKey: (String) -> Unit,
    val setModel: (String) -> Unit,
    val setManual: (Boolean) -> Unit,
    val setName: (String) -> Unit,
    val testAndSave: () -> Unit,
    val saveUntested: () -> Unit,
    val openForm: () -> Unit,
    val closeForm: () -> Unit,
    val openProvider: (String) -> Unit,
    val pickRole: (ModelRole) -> Unit,
    /** Opens the speech model page; null where the page offers none (onboarding). */
    val openSpeech: (() -> Unit)?,
    val next: () -> Unit,
    val openSignIn: (SignInKind) -> Unit,
    val setReasoningEffort: (ModelRole, String?) -> Unit,
    val setModelContext: (String, ModelContextSettings) -> Boolean,
)
