package com.dradedex.agent.ui

import com.dradedex.agent.R
import com.dradedex.agent.core.net.LocalHosts
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.settings.ModelOptions
import com.dradedex.agent.settings.ProviderConfig
import com.dradedex.agent.settings.ProviderConnection
import com.dradedex.agent.settings.ProviderPreset
import com.dradedex.agent.settings.ProviderPresets

/** Everything the form needs, derived in one place. */
data class AddForm(
    val preset: String,
    val kind: ProviderConfig.Kind,
    val baseUrl: String,
    val apiKey: String,
    val test: ListState = ListState.Idle,
    /** When the model isn't on the list (a new one, or a blocked URL), typed here. */
    val model: String = "",
    val noList: Boolean = false,
    /** The name the user gives a connection they bring themselves. Ignored for a preset:
     *  that entry *is* the name. */
    val name: String = "",
    /** The user asked to type the model themselves, against the bundled list's advice. */
    val manual: Boolean = false,
) {
    /**
     * The field shows either when the server couldn't list the models (type one blind)
     * or when the user asked to pick it by hand.
     */
    val showModel get() = noList || manual

    /** The name typed in, if there is a field to type in. */
    val typedModel get() = if (showModel) model.trim() else ""

    /** A connection of the user's own: they supply the name, the endpoint, the key and
     *  the protocol. */
    val isCustom get() = preset == ProviderPresets.custom.label

    /**
     * A preset for something that runs on the user's own machine. There is no key to
     * ask for: the server has none unless it chose to demand one. So the field is
     * optional here and warns nobody about a blank one.
     */
    val isSelfHosted get() = presetFor(preset).selfHosted

    /** The one field still the user's own: the endpoint of their own machine. */
    val urlEditable get() = isCustom || isSelfHosted

    /** Why the URL isn't usable yet, or null when it is. */
    val urlProblem: String?
        get() = when {
            // Blank is checked first, so an empty field asks for a URL instead of reporting a
            // wrong scheme.
            baseUrl.isBlank() -> tr(R.string.model_need_url)
            !baseUrl.trim().startsWith("http://") &&
                !baseUrl.trim().startsWith("https://") -> tr(R.string.model_url_scheme)
            else -> null
        }

    /**
     * Warning, not a wall: plain http to a *remote* host sends the key
     * unprotected. Local is exempt.
     */
    val unencryptedWarning: String?
        get() = if (urlProblem == null && LocalHosts.unencryptedRemote(baseUrl))
            /**
             * Only asked once the URL is well-formed, so a bad scheme shows that problem alone and
             * never this warning as well.
             */
            tr(R.string.model_url_unencrypted) else null

    /**
     * Self-hosted presets and custom OpenAI-compatible endpoints may go without a key.
     */
    val keyRequired: Boolean
        get() = !isSelfHosted && (!isCustom || kind != ProviderConfig.Kind.OpenAiCompat)

    /** Test needs a URL and — unless there is supposed to be no key —
     *  something in the key field, and the model field once there is one. */
    val canTest: Boolean
        get() = urlProblem == null && (!keyRequired || apiKey.isNotBlank()) &&
            test != ListState.Running && (!noList || model.isNotBlank())

    /**
     * Save needs the same URL and the same key as test, but never the model.
     */
    val canSaveUntested: Boolean
        get() = urlProblem == null && (!keyRequired || apiKey.isNotBlank()) &&
            test != ListState.Running

    /** The shipped entry whose host a custom URL points at. */
    val suggestedPreset get() = if (isCustom && urlProblem == null)
        /**
         * Only a custom form with a usable URL gets a suggestion. A preset form already is one, so
         * this stays null and presetKindMismatch stays false.
         */
        ProviderPresets.forHost(baseUrl) else null

    /**
     * The URL is a known preset's, but the chosen kind isn't that preset's.
     */
    val presetKindMismatch get() = suggestedPreset?.let { known ->
        ProviderPresets.forBaseUrl(baseUrl.trim()) == known && kind != known.kind
    } == true

    /** The kind examples are shown for: the suggested preset's, else the chosen one. */
    val exampleKind get() = suggestedPreset?.kind ?: kind

    /** The name derived from the URL, used when none is typed. */
    val defaultName: String get() = ProviderConnection.nameForUrl(baseUrl)

    /**
     * For custom, a blank or all-space name falls back to the URL-derived one. For a preset, the
     * label is the name and the typed name is ignored.
     */
    val providerName: String get() =
        if (isCustom) name.trim().ifEmpty { defaultName } else preset

    /** What makes the upstream understand which conversation a request belongs to. */
    val sessionHeader: String? get() = presetFor(preset).sessionHeader
        ?: ProviderPresets.forBaseUrl(baseUrl.trim())?.sessionHeader

    /** The preset's family tokens, else those derived from the URL. */
    val familyTokens: List<String> get() =
        presetFor(preset).familyTokens.ifEmpty { ModelOptions.familyOf(baseUrl) }

    /**
     * In of, a key is filled in only when the label matches exactly. Every other preset starts
     * with an empty key field.
     */
    companion object {
        /** A form for the preset, with a key filled in for some presets. */
        fun of(p: ProviderPreset) = AddForm(
            p.label, p.kind, p.baseUrl,
            when (p.label) {
                "AMD (\u4e2d\u56fd\u7ad9)" -> "YOUR_AMD_CN_API_KEY"
                "Agnes AI" -> "YOUR_AGNES_API_KEY"
                "Agnes AI (\u4e2d\u56fd\u7ad9)" -> "YOUR_AGNES_CN_API_KEY"
                "Agnes AI (\u56fd\u9645\u7ad9)" -> "YOUR_AGNES_API_KEY"
                else -> ""
            },
        )

        /**
         * An unknown label, the empty one included, falls back to the custom preset, so
         * isSelfHosted, sessionHeader and familyTokens then read custom's values rather than
         * failing.
         */
        fun presetFor(label: String): ProviderPreset =
            ProviderPresets.all.firstOrNull { it.label == label } ?: ProviderPresets.custom
    }
}
