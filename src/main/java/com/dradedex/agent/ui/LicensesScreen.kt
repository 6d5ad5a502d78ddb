package com.dradedex.agent.ui

import androidx.compose.runtime.Composable
import com.dradedex.agent.ui.components.GroupCard
import com.dradedex.agent.ui.components.ListRow
import com.dradedex.agent.ui.components.PageScaffold

/** The open-source components the app ships, with their licences. */
@Composable
fun LicensesScreen(onBack: () -> Unit) {
    PageScaffold("Open-source licences", onBack) {
        GroupCard {
            LICENSES.forEachIndexed { i, (name, licence) ->
                ListRow(title = name, subtitle = licence, first = i == 0)
            }
        }
    }
}

private const val APACHE = "Apache License 2.0"

private val LICENSES = listOf(
    "Kotlin standard library" to APACHE,
    "kotlinx.coroutines" to APACHE,
    "kotlinx.serialization" to APACHE,
    "AndroidX (Activity, Lifecycle, Core)" to APACHE,
    "Jetpack Compose and Material 3" to APACHE,
    "OkHttp and Okio" to APACHE,
)
