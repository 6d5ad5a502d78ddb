/*
 * Shows a Compose screen where the user allows or blocks each launchable app, with apps grouped by
 * category. The screen renders the `app.appAccess` store's state, which holds the classifications,
 * the blocked set and an availability flag. On first composition it loads the launchable apps on
 * the IO dispatcher. A refresh reloads that list and can send unclassified packages to a model
 * through `AppClassifier`, writing the labels back into the store. Every store write goes through
 * `save`, which turns exceptions into an error line instead of crashing. Three dialogs cover
 * confirming classification, blocking recommended Finance apps, and setting a category by hand.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradedex.agent.HanaApp
import com.dradedex.agent.R
import com.dradedex.agent.cap.phone.a11y.launchableApps
import com.dradedex.agent.core.access.AppCategory
import com.dradedex.agent.core.access.AppClassification
import com.dradedex.agent.core.access.AppClassifier
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.ui.components.ButtonKind
import com.dradedex.agent.ui.components.ButtonSize
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.GroupLabel
import com.dradedex.agent.ui.components.HanaButton
import com.dradedex.agent.ui.components.PageScaffold
import com.dradedex.agent.ui.components.SearchField
import com.dradedex.agent.ui.components.SettingRow
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.HanaType
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * App 访问权限页：按分类列出可启动的 app，用户可在此允许或拒绝访问。
 */
@Composable
fun AppAccessScreen(onBack: () -> Unit, classifyApps: Boolean = true) {
    // The cast throws ClassCastException if the application object is not a `HanaApp`.
    val context = LocalContext.current
    val app = context.applicationContext as HanaApp
    val store = app.appAccess
    // Collecting the store's state flow recomposes the screen whenever classifications, blocked
    // packages or availability change.
    val state by store.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Only the first configured locale decides which language name is passed to the classifier.
    val locale = LocalConfiguration.current.locales[0]
    val language = classifierLanguage(locale)

    // Holds (package, label) pairs as destructured below. It stays empty until the first load
    // finishes, so the groups and recommendations start out empty.
    var apps by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var refreshing by remember { mutableStateOf(false) }
    // A non-null value is shown as a red line above the list, and each new refresh clears it.
    var errorMessage by remember { mutableStateOf<Failure?>(null) }
    var confirmRefresh by remember { mutableStateOf(false) }
    var showRecommendations by remember { mutableStateOf(false) }
    // A non-null package opens the category-edit dialog for that package.
    var editPackage by remember { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition from the current list and state. For example, with two
    // Finance apps of which one is already blocked, only the other remains, and the button reads
    // the count form with 1.
    val recommendedApps = apps.filter { (pkg, _) ->
        state.classifications[pkg]?.category == AppCategory.Finance &&
            pkg !in state.blocked
    }

    // Holds the handle from `protectUi` only while this screen is composed and closes it on
    // dispose. Keying on `store` reacquires the handle if a different store instance arrives.
    DisposableEffect(store) {
        val holder = store.protectUi()
        onDispose { holder.close() }
    }

    // `launchableApps` runs on the IO dispatcher, but the assignment happens back on the caller's
    // context, so the Compose state is written from the composition's thread.
    suspend fun loadApps() {
        apps = withContext(Dispatchers.IO) {
            launchableApps(app.packageManager, app.packageName)
        }
    }

    // The `Unit` key runs this load once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        try {
            loadApps()
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            errorMessage = Failure(R.string.appaccess_error_load, t.message)
        }
    }

    // Runs a synchronous store mutation and records any Throwable as a save error. Nothing is
    // rethrown, so the UI keeps whatever state the store ended up with.
    fun save(action: () -> Unit) {
        try { action() } catch (t: Throwable) { errorMessage = Failure(R.string.appaccess_error_save, t.message) }
    }

    // Reloads the app list; when classify is set, the still unclassified apps are sent to the model in batches.
    suspend fun refresh(classify: Boolean) {
        // Clearing the previous error here means a stale message never survives a new attempt.
        refreshing = true; errorMessage = null
        try {
            loadApps()
            // The `classifyApps` parameter turns classification off entirely, even when this call
            // asks for it.
            if (!classify || !classifyApps) return
            // This reads the store directly instead of the composed `state` snapshot captured
            // before the suspension.
            val current = store.current()
            if (!current.available) return
            // Missing packages are taken from the list that was just reloaded, so newly installed
            // apps are included.
            val missing = apps.filter { (pkg) -> current.classifications[pkg] == null }
            if (missing.isEmpty()) return
            // The Light model is preferred and Main is the fallback. Main is also passed to the
            // classifier as its second model, even when it is already the first.
            val model = app.providers.modelFor(ModelRole.Light)
                ?: app.providers.modelFor(ModelRole.Main)
            if (model == null) {
                errorMessage = Failure(R.string.appaccess_error_no_model)
                return
            }
            val classifier = AppClassifier(
                model,
                app.providers.modelFor(ModelRole.Main),
                language,
            )
            // Each batch is classified and saved before the next one starts. For 65 missing apps
            // the batches are 30, 30 and 5. If the third batch fails, the first 60 stay saved and
            // the outer catch reports the error.
            missing.chunked(30).forEach { batch ->
                val labels = withContext(Dispatchers.IO) { classifier.classify(batch) }
                save {
                    store.classify(
                        batch.associate { (pkg) -> pkg to (labels[pkg] ?: AppClassification(AppCategory.Unknown)) },
                    )
                }
            }
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            errorMessage = Failure(R.string.appaccess_error_refresh, t.message)
        } finally {
            // This runs on every path, including the early returns and cancellation, so the button
            // never stays stuck in its refreshing state.
            refreshing = false
        }
    }

    PageScaffold(
        title = stringResource(R.string.appaccess_title),
        onBack = onBack,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(HanaTheme.colors.fill, RoundedCornerShape(12.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                stringResource(R.string.appaccess_intro),
                color = HanaTheme.colors.ink,
                style = HanaType.body.copy(fontSize = 13.5.sp, lineHeight = 19.sp),
            )
            Text(
                stringResource(R.string.appaccess_privacy),
                color = HanaTheme.colors.ink3,
                style = HanaType.caption.copy(fontSize = 12.sp, lineHeight = 17.sp),
            )
        }
        Spacer(Modifier.height(12.dp))
        // The text is the resource message, followed by " — detail" when the exception message is
        // present and not blank.
        errorMessage?.let {
            Text(
                it.detail?.takeIf { detail -> detail.isNotBlank() }
                    ?.let { detail -> "${stringResource(it.message)} — $detail" }
                    ?: stringResource(it.message),
                Modifier.padding(bottom = 8.dp),
                color = HanaTheme.colors.bad,
                style = HanaType.caption.copy(fontSize = 12.5.sp),
            )
        }

        // While the store reports it is unavailable, only the reset action is offered and the list
        // is hidden.
        if (!state.available) {
            Text(
                stringResource(R.string.appaccess_unavailable),
                color = HanaTheme.colors.ink2,
                style = HanaType.body,
            )
            Spacer(Modifier.height(8.dp))
            HanaButton(
                label = stringResource(R.string.appaccess_reset),
                onClick = { save { store.reset() } },
                kind = ButtonKind.Tonal,
            )
        } else {
            SearchField(
                value = query,
                onChange = { query = it },
                placeholder = stringResource(R.string.appaccess_search),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The button is disabled while refreshing, and `onClick` checks the flag again
                // before it starts any work.
                HanaButton(
                    label = stringResource(
                        if (refreshing) R.string.appaccess_refreshing else R.string.appaccess_refresh,
                    ),
                    onClick = {
                        if (!refreshing) {
                            // This uses the composed state. When classification is allowed and any
                            // package lacks a category, the user must confirm first; otherwise
                            // only the list is reloaded.
                            val missing = apps.filter { (pkg) -> state.classifications[pkg] == null }
                            if (classifyApps && missing.isNotEmpty()) confirmRefresh = true
                            else scope.launch { refresh(false) }
                        }
                    },
                    kind = ButtonKind.Tonal,
                    size = ButtonSize.Small,
                    enabled = !refreshing,
                    modifier = Modifier.weight(1f),
                )
                HanaButton(
                    label = if (recommendedApps.isEmpty()) stringResource(R.string.appaccess_recommend)
                        else stringResource(R.string.appaccess_recommend_count, recommendedApps.size),
                    onClick = { showRecommendations = true },
                    kind = ButtonKind.Tonal,
                    size = ButtonSize.Small,
                    modifier = Modifier.weight(1f),
                )
                HanaButton(
                    label = stringResource(R.string.appaccess_allow_all),
                    onClick = { save { store.allowAll() } },
                    kind = ButtonKind.Tonal,
                    size = ButtonSize.Small,
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(8.dp))

            // Each app appears in exactly one group because a missing classification counts as
            // Unknown. Groups follow the enum's declaration order.
            for (cat in AppCategory.entries) {
                // The query is matched case-insensitively against the package or the label. An
                // empty query matches every app, because `contains("")` is true.
                val group = apps.filter { (pkg, label) ->
                    (state.classifications[pkg]?.category ?: AppCategory.Unknown) == cat &&
                        (pkg.contains(query, ignoreCase = true) || label.contains(query, ignoreCase = true))
                }
                if (group.isNotEmpty()) {
                    GroupLabel("${cat.title()} · ${group.size}")
                    // Game and Social groups carry an extra risk note under their heading.
                    if (cat == AppCategory.Game || cat == AppCategory.Social) {
                        Text(
                            stringResource(R.string.appaccess_risk_note),
                            Modifier.padding(start = 16.dp, bottom = 6.dp),
                            color = HanaTheme.colors.ink3,
                            style = HanaType.caption.copy(fontSize = 12.sp),
                        )
                    }
                    GroupCard {
                        // Every row except the last draws a divider.
                        group.forEachIndexed { idx, (pkg, label) ->
                            val clf = state.classifications[pkg]
                            val blocked = pkg in state.blocked
                            SettingRow(
                                label = label,
                                description = "$pkg · ${
                                    clf?.category?.title()
                                        ?: stringResource(R.string.appaccess_category_unknown)
                                }${clf?.reason?.let { " · $it" }.orEmpty()}",
                                withDivider = idx != group.lastIndex,
                                trailing = {
                                    val actionDescription = stringResource(
                                        if (blocked) R.string.appaccess_allow else R.string.appaccess_deny,
                                        label,
                                    )
                                    Switch(
                                        checked = !blocked,
                                        onCheckedChange = { granted ->
                                            save { store.setBlocked(pkg, !granted) }
                                        },
                                        modifier = Modifier.semantics {
                                            // The accessibility text describes the action that
                                            // toggling would perform, deny or allow, not the
                                            // current state.
                                            contentDescription = actionDescription
                                        },
                                    )
                                },
                                trailingWidth = 74.dp,
                                onClick = { editPackage = pkg },
                            )
                        }
                    }
                }
            }
        }
    }

    // Only confirming this dialog starts a refresh with classification. Cancelling starts nothing.
    if (confirmRefresh) {
        AlertDialog(
            onDismissRequest = { confirmRefresh = false },
            title = { Text(stringResource(R.string.appaccess_refresh_confirm_title)) },
            text = { Text(stringResource(R.string.appaccess_refresh_confirm_body)) },
            confirmButton = {
                TextButton(onClick = { confirmRefresh = false; scope.launch { refresh(true) } }) {
                    Text(stringResource(R.string.appaccess_classify_anyway))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmRefresh = false }) {
                    Text(stringResource(R.string.actions_cancel))
                }
            },
        )
    }
    // The dialog's content is capped at 360dp and scrolls. Blocking a single app updates the
    // store, and the app then drops out of `recommendedApps` because it is now in the blocked set.
    if (showRecommendations) AlertDialog(
        onDismissRequest = { showRecommendations = false },
        title = { Text(stringResource(R.string.appaccess_recommend_title)) },
        text = {
            Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                Text(stringResource(R.string.appaccess_recommend_body))
                // When no recommended apps remain, this message appears and the deny-all button is
                // disabled.
                if (recommendedApps.isEmpty()) Text(stringResource(R.string.appaccess_recommend_empty), Modifier.padding(top = 12.dp))
                recommendedApps.forEach { (pkg, label) -> Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) { Text(label) }
                    TextButton(onClick = { save { store.blockPackages(setOf(pkg)) } }) { Text(stringResource(R.string.appaccess_deny_single)) }
                } }
            }
        },
        confirmButton = {
            TextButton(enabled = recommendedApps.isNotEmpty(), onClick = {
                save { store.blockPackages(recommendedApps.map { (pkg) -> pkg }.toSet()) }; showRecommendations = false
            }) {
                Text(stringResource(R.string.appaccess_deny_all))
            }
        },
        dismissButton = {
            TextButton(onClick = { showRecommendations = false }) { Text(stringResource(R.string.actions_cancel)) }
        },
    )
    // Copying the state into a local `val` allows the smart cast to non-null inside the dialog
    // lambdas.
    val editing = editPackage
    if (editing != null) AlertDialog(
        onDismissRequest = { editPackage = null },
        title = { Text(stringResource(R.string.appaccess_edit_category)) },
        confirmButton = { TextButton(onClick = { editPackage = null }) { Text(stringResource(R.string.actions_cancel)) } },
        text = { Column {
            for (category in AppCategory.entries) TextButton(onClick = {
                save {
                    // A manual choice is written through the same `classify` path that refresh
                    // uses, with an empty reason. The package then counts as classified, so a
                    // later refresh does not send it to the model.
                    store.classify(mapOf(editing to AppClassification(category, "", true)))
                }; editPackage = null
            }) { Text(category.title()) }
        } },
    )
}

/**
 * Produces the language name handed to the classifier. For example, "ja" gives English, "zh-TW" or
 * "zh-Hant" gives Traditional Chinese, and "zh-CN" gives Simplified Chinese.
 */
private fun classifierLanguage(locale: Locale): String = when {
    locale.language != "zh" -> "English"
    locale.script == "Hant" || locale.country in setOf("TW", "HK", "MO") -> "Traditional Chinese"
    else -> "Simplified Chinese"
}

/**
 * The `when` has no else branch, so it must stay exhaustive: adding a category entry stops
 * compilation until a string resource is mapped here.
 */
@Composable
internal fun AppCategory.title(): String = stringResource(
    when (this) {
        AppCategory.Finance -> R.string.appaccess_category_finance
        AppCategory.Social -> R.string.appaccess_category_social
        AppCategory.Game -> R.string.appaccess_category_game
        AppCategory.Shopping -> R.string.appaccess_category_shopping
        AppCategory.Productivity -> R.string.appaccess_category_productivity
        AppCategory.Media -> R.string.appaccess_category_media
        AppCategory.Other -> R.string.appaccess_category_other
        AppCategory.Unknown -> R.string.appaccess_category_unknown
    },
)
