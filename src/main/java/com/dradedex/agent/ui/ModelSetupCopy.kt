package com.dradedex.agent.ui

import com.dradedex.agent.settings.ModelOption

/** The words of the model setup page and its add-provider form. */
object ModelSetupCopy {
    const val TITLE = "Choose a model"
    const val LEAD = "Hana thinks with a language model of your choice. Add a provider and pick its model."
    const val ONBOARDING_NOTE = "You can change models any time in Settings."
    const val NEXT = "Next"
    const val CANCEL = "Cancel"
    const val TESTING = "Testing…"
    const val TEST_AND_SAVE = "Test and save"
    const val SAVE_UNTESTED = "Save without testing"
    const val TEST_NOTE = "The test lists the provider's models and sends one short request."
    const val PICK_MAIN = "Pick the main model"
    const val MANUAL_ON = "Type the model name"
    const val MANUAL_OFF = "Pick from the list"
    const val MANUAL_NOTE = "Only models the provider really serves will work."
    const val NO_LIST_PRESET = "This provider did not list its models; type the model name."
    const val NO_LIST_CUSTOM = "The server did not list its models; type the model name it serves."
    const val SELF_HOSTED_NOTE = "Runs on your own machine: a key is needed only if your server asks for one."
    const val CONFIRM_UNTESTED_TITLE = "Save without a test?"
    const val CONFIRM_UNTESTED_BODY = "The provider is saved as is; a wrong address or key shows only when Hana uses it."
    const val CONFIRM_UNTESTED_OK = "Save"
    val welcomeTitle: String get() = "Signed in with ChatGPT"
    val welcomeBody: String get() = "Your ChatGPT account now serves as Hana's model. Its usage counts against your plan."
    val welcomeOk: String get() = "OK"

    fun failed(message: String): String = "Failed: $message"

    /** The note under a custom form whose address belongs to a known provider. */
    fun presetSuggestion(form: AddForm): String =
        "This address belongs to ${form.suggestedPreset?.label ?: form.defaultName}."

    fun usePreset(name: String): String = "Use the $name preset"

    /** The capability tags of a model, each with whether it is highlighted. */
    fun tags(o: ModelOption, forVision: Boolean = false): List<Pair<String, Boolean>> {
        val c = o.capabilities ?: return emptyList()
        return buildList {
            if (c.vision) add("Images" to forVision)
            if (c.toolCalls) add("Tools" to false)
            if (c.thinkingByDefault || o.reasoningLevels.isNotEmpty()) add("Reasoning" to false)
            add("${c.contextTokens / 1000}K" to false)
        }
    }
}
