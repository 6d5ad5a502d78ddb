/*
 * Calls refreshAppAccess with force = true and passes every other argument through unchanged.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.MutableState
import com.dradedex.agent.HanaApp
import com.dradedex.agent.settings.AppAccessStore

/**
 * This differs from refreshAppsFromButton only in the force flag it passes.
 */
suspend fun refreshAppsForced(
    classifyApps: Boolean,
    store: AppAccessStore,
    app: HanaApp,
    language: String,
    busy: MutableState<Boolean>,
    failure: MutableState<Failure?>,
    apps: MutableState<List<Pair<String, String>>>,
) = refreshAppAccess(classifyApps, store, app, language, busy, failure, apps, force = true)
