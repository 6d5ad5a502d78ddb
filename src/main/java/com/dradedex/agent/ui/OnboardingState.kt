package com.dradedex.agent.ui

import android.content.Context

/** What onboarding has finished, kept across starts. */
class OnboardingState(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("onboarding", Context.MODE_PRIVATE)

    fun modelSetupDone(): Boolean = prefs.getBoolean(KEY_MODEL_DONE, false)

    fun markModelSetupDone() {
        prefs.edit().putBoolean(KEY_MODEL_DONE, true).apply()
    }

    private companion object {
        const val KEY_MODEL_DONE = "model_setup_done"
    }
}
