package com.dradedex.agent.cap.phone.setup

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the phone setup guide still needs showing; remembered once the user has been through it. */
class PhoneSetupPrompt(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val _needed = MutableStateFlow(!guideSeen())

    /** True until the guide was seen. */
    val needed: StateFlow<Boolean> = _needed.asStateFlow()

    fun guideSeen(): Boolean = prefs.getBoolean(KEY_SEEN, false)

    fun markGuideSeen() {
        prefs.edit().putBoolean(KEY_SEEN, true).apply()
        _needed.value = false
    }

    private companion object {
        const val PREFS = "phone_setup"
        const val KEY_SEEN = "guide_seen"
    }
}
