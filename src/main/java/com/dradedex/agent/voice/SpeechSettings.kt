package com.dradedex.agent.voice

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * The stored speech-model settings: the engine [choice], the Doubao credentials, and what the
 * last system-recognizer attempt taught (whether it stayed [systemSilent], which service answered).
 */
class SpeechSettings private constructor(private val app: Context) {
    private val prefs: SharedPreferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)


    private val _choice = MutableStateFlow(readChoice())
    val choice: StateFlow<SpeechChoice> = _choice.asStateFlow()

    private val _systemSilent = MutableStateFlow(prefs.getBoolean(KEY_SILENT, false))
    /** True after the system recognizer gave no answer at all; cleared when one answers. */
    val systemSilent: StateFlow<Boolean> = _systemSilent.asStateFlow()

    /** The recognizer service (flattened component name) that last answered, tried first next time. */
    val systemService: String? get() = prefs.getString(KEY_SERVICE, null)

    fun setChoice(choice: SpeechChoice) {
        prefs.edit().putString(KEY_CHOICE, json.encodeToString(SpeechChoice.serializer(), choice)).apply()
        _choice.value = choice
        // A fresh pick of the system recognizer gets another try even if it was silent before.
        if (choice == SpeechChoice.System || choice == SpeechChoice.Auto) setSilent(false)
    }

    fun setDoubaoCredentials(credentials: DoubaoCredentials) {
        prefs.edit()
            .putString(KEY_DOUBAO_API_KEY, credentials.apiKey.trim())
            .putString(KEY_DOUBAO_APP_ID, credentials.appId.trim())
            .putString(KEY_DOUBAO_ACCESS_KEY, credentials.accessKey.trim())
            .apply()
    }

    /** The stored Doubao credentials, or null when none or an incomplete set is stored. */
    fun doubaoCredentials(): DoubaoCredentials? = DoubaoCredentials(
        apiKey = prefs.getString(KEY_DOUBAO_API_KEY, null).orEmpty(),
        appId = prefs.getString(KEY_DOUBAO_APP_ID, null).orEmpty(),
        accessKey = prefs.getString(KEY_DOUBAO_ACCESS_KEY, null).orEmpty(),
    ).takeIf { it.getValid() }

    /** The system recognizer never answered. */
    fun noteSystemSilent() = setSilent(true)

    /** [service] (null for the default recognizer) answered. */
    fun noteSystemAnswered(service: String?) {
        setSilent(false)
        prefs.edit().putString(KEY_SERVICE, service).apply()
    }

    private fun setSilent(silent: Boolean) {
        prefs.edit().putBoolean(KEY_SILENT, silent).apply()
        _systemSilent.value = silent
    }

    private fun readChoice(): SpeechChoice =
        prefs.getString(KEY_CHOICE, null)
            ?.let { runCatching { json.decodeFromString(SpeechChoice.serializer(), it) }.getOrNull() }
            ?: SpeechChoice.Auto

    companion object {
        private const val PREFS = "speech"
        private const val KEY_CHOICE = "choice"
        private const val KEY_SILENT = "system_silent"
        private const val KEY_SERVICE = "system_service"
        private const val KEY_DOUBAO_API_KEY = "doubao_api_key"
        private const val KEY_DOUBAO_APP_ID = "doubao_app_id"
        private const val KEY_DOUBAO_ACCESS_KEY = "doubao_access_key"
        private val json = Json { ignoreUnknownKeys = true }

        @Volatile
        private var instance: SpeechSettings? = null

        /** One instance per application, so every screen sees the same flows. */
        fun get(context: Context): SpeechSettings {
            val app = context.applicationContext
            return instance?.takeIf { it.app === app } ?: synchronized(this) {
                instance?.takeIf { it.app === app } ?: SpeechSettings(app).also { instance = it }
            }
        }
    }
}
