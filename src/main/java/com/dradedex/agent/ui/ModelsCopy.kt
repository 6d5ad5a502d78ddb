package com.dradedex.agent.ui

import androidx.compose.ui.graphics.vector.ImageVector
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.settings.Provider
import com.dradedex.agent.settings.ProviderConfig
import com.dradedex.agent.settings.RoleChoice
import com.dradedex.agent.ui.theme.HanaIcons
import com.dradedex.agent.voice.SpeechChoice

/** The words of the models pages: providers, their detail page, roles and the full model list. */
object ModelsCopy {
    const val TITLE = "Models"
    const val ADD_PROVIDER = "Add a provider"
    const val PROVIDERS = "Providers"
    const val ROLES = "Roles"
    const val STATUS = "Status"
    const val CONNECTION = "Connection"
    const val KIND = "Protocol"
    const val BASE_URL = "Address"
    const val KEY_GROUP = "API key"
    const val KEY_SAVED = "Saved"
    const val KEY_NONE = "None"
    const val KEY_NOTE = "The key is kept encrypted on this phone and sent only to this provider."
    const val CHANGE = "Change"
    const val DELETE = "Remove provider"
    const val MODELS = "Models"
    const val MODELS_NOTE = "Enable the models you want to pick from; tap one to make it the default."
    const val REFRESH = "Refresh"
    const val RETEST = "Test again"
    const val LISTING = "Listing…"
    const val LIST_FAILED = "Failed"
    const val CONNECTED = "Connected"
    const val NOT_LISTED = "This provider lists no models."
    const val NO_LIST_NOTE = "The server did not list its models; type the model name."
    const val NO_MATCH = "No model matches."
    const val FILTER_HINT = "Filter models"
    const val UNVERIFIED = "Unverified"
    const val UNTESTED_NOTE = "Saved without a passing test. Test it before relying on it."
    const val CHATGPT_SIGNED_IN = "Signed in"
    const val CHATGPT_SIGNED_OUT = "Signed out — sign in again"
    const val SPEECH_LABEL = "Speech input"
    val SPEECH_ICON: ImageVector get() = HanaIcons.message

    /** A role's line on the roles card: what fills it, and a note below. */
    data class RoleLine(val title: String, val subtitle: String, val unset: Boolean, val subtitleOk: Boolean = false)

    fun roleLabel(role: ModelRole): String = when (role) {
        ModelRole.Main -> "Main"
        ModelRole.Light -> "Light"
        ModelRole.Vision -> "Vision"
    }

    /** What fills [role]: the model and its provider, the main model, or nothing yet. */
    fun roleLine(ui: ModelSetupUi, role: ModelRole): RoleLine {
        val cfg = ui.configFor(role)
        if (cfg == null) {
            val choice = ui.roles.get(role)
            return when {
                role != ModelRole.Main && choice !is RoleChoice.Model -> RoleLine("Same as main", "", unset = false)
                else -> RoleLine("Not set", if (role == ModelRole.Main) "Pick a model to start" else "", unset = true)
            }
        }
        val provider = ui.providerOf(cfg)
        val untested = provider?.untested(cfg.model) == true
        return RoleLine(
            cfg.model,
            listOfNotNull(provider?.name, if (untested) UNVERIFIED else null).joinToString(" · "),
            unset = false,
            subtitleOk = provider != null && !untested,
        )
    }

    /** The speech row: the chosen way of turning speech into text, and whether it works here. */
    fun speechLine(ui: ModelSetupUi): RoleLine = when (val s = ui.speech) {
        SpeechChoice.Auto -> RoleLine("Automatic", if (ui.systemSpeech.available) "System recognizer" else "Unavailable", false)
        SpeechChoice.System -> RoleLine("System recognizer", if (ui.systemSpeech.available) "" else "Unavailable", false)
        SpeechChoice.Off -> RoleLine("Off", "", unset = true)
        is SpeechChoice.Doubao -> RoleLine("Doubao", s.resourceId, false)
        is SpeechChoice.Provider -> RoleLine(
            s.model,
            ui.providers.firstOrNull { it.id == s.providerId }?.name ?: "Provider removed",
            false,
        )
    }

    /** The subtitle of a provider row: its listing state, else the roles it fills, else its model count. */
    fun providerLine(p: Provider, listing: ListState?, roles: List<ModelRole>): String = when {
        listing == ListState.Running -> LISTING
        listing is ListState.Failed -> LIST_FAILED
        roles.isNotEmpty() -> roles.joinToString(" · ") { roleLabel(it) }
        else -> "${p.models.size} models"
    }

    fun kindLabel(kind: ProviderConfig.Kind): String = when (kind) {
        ProviderConfig.Kind.OpenAiCompat -> "OpenAI compatible"
        ProviderConfig.Kind.OpenAiResponses -> "OpenAI Responses"
        ProviderConfig.Kind.Anthropic -> "Anthropic"
        ProviderConfig.Kind.Gemini -> "Gemini"
        ProviderConfig.Kind.ChatGpt -> "ChatGPT account"
        ProviderConfig.Kind.Xai -> "xAI account"
    }

    /** The address without its scheme and trailing slash. */
    fun shortUrl(url: String): String = url.trim().substringAfter("://").trimEnd('/')

    fun providerName(p: Provider): String = p.name.ifBlank { shortUrl(p.baseUrl) }

    fun viewAll(count: Int): String = "View all $count models"

    fun allModelsTitle(name: String): String = "$name models"

    fun allModelsNote(count: Int): String = "$count models in all."

    fun unverifiedNote(models: List<String>): String =
        "Never tested: ${models.joinToString(", ")}. Test again before relying on them."
}
