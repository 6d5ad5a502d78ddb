/*
 * Calls refreshAppAccess with force = false and passes every other argument through unchanged.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.MutableState
import com.dradedex.agent.HanaApp
import com.dradedex.agent.settings.AppAccessStore

/**
 * This differs from refreshAppsForced only in the force flag it passes.
 */
suspend fun refreshAppsFromButton(
    classifyApps: Boolean,
    store: AppAccessStore,
    app: HanaApp,
    language: String,
    busy: MutableState<Boolean>,
    failure: MutableState<Failure?>,
    apps: MutableState<List<Pair<String, String>>>,
) = refreshAppAccess(classifyApps, store, app, language, busy, failure, apps, force = false)
