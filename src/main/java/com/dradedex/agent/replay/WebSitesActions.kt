package com.dradedex.agent.replay

import com.dradedex.agent.R
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.i18n.trPlural
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The short notice the settings pages flash after a route or proxy change: the latest one. */
object WebSitesActions {
    private val state = MutableStateFlow<String?>(null)
    val flash: StateFlow<String?> = state.asStateFlow()

    /** The saved routes were (re)loaded: [count] remain. */
    fun flashLoaded(count: Int) {
        state.value = trPlural(R.plurals.settings_count_routes, count)
    }

    /** The network proxy was saved. */
    fun flashSaved() {
        state.value = tr(R.string.routes_saved)
    }
}
