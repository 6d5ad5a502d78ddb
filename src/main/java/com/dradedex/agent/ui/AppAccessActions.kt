package com.dradedex.agent.ui

import androidx.compose.runtime.MutableState
import com.dradedex.agent.HanaApp
import com.dradedex.agent.R
import com.dradedex.agent.cap.phone.a11y.launchableApps
import com.dradedex.agent.core.access.AppCategory
import com.dradedex.agent.core.access.AppClassification
import com.dradedex.agent.core.access.AppClassifier
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.settings.AppAccessStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs one write to the app-access store; a failure is recorded in [failure] rather than thrown. */
internal fun saveAppAccess(failure: MutableState<Failure?>, action: () -> Unit) {
    try { action() } catch (t: Throwable) { failure.value = Failure(R.string.appaccess_error_save, t.message) }
}

/**
 * Reloads the launchable apps into [apps]; with [force] (and [classifyApps]) the still unclassified
 * ones go to the Light model (Main when no Light is set) in batches of 30, each batch stored as it
 * returns. [busy] is set while this runs; errors land in [failure].
 */
internal suspend fun refreshAppAccess(
    classifyApps: Boolean,
    store: AppAccessStore,
    app: HanaApp,
    language: String,
    busy: MutableState<Boolean>,
    failure: MutableState<Failure?>,
    apps: MutableState<List<Pair<String, String>>>,
    force: Boolean,
) {
    busy.value = true
    failure.value = null
    try {
        apps.value = withContext(Dispatchers.IO) { launchableApps(app.packageManager, app.packageName) }
        if (!force || !classifyApps) return
        val current = store.current()
        if (!current.available) return
        val missing = apps.value.filter { (pkg) -> current.classifications[pkg] == null }
        if (missing.isEmpty()) return
        val model = app.providers.modelFor(ModelRole.Light) ?: app.providers.modelFor(ModelRole.Main)
        if (model == null) {
            failure.value = Failure(R.string.appaccess_error_no_model)
            return
        }
        val classifier = AppClassifier(model, app.providers.modelFor(ModelRole.Main), language)
        missing.chunked(30).forEach { batch ->
            val labels = withContext(Dispatchers.IO) { classifier.classify(batch) }
            saveAppAccess(failure) {
                store.classify(batch.associate { (pkg) -> pkg to (labels[pkg] ?: AppClassification(AppCategory.Unknown)) })
            }
        }
    } catch (t: CancellationException) {
        throw t
    } catch (t: Exception) {
        failure.value = Failure(R.string.appaccess_error_refresh, t.message)
    } finally {
        busy.value = false
    }
}
