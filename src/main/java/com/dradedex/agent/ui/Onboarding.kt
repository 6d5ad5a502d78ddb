package com.dradedex.agent.ui

/** Which first-start step comes when: Welcome and model setup, then phone setup where it is needed. */
object Onboarding {
    /**
     * What the app knows at a step: whether Main has a model, whether model setup was finished
     * once, whether phone setup applies to this phone, and whether its guide was seen.
     */
    data class Inputs(
        val hasMainModel: Boolean,
        val modelSetupDone: Boolean,
        val phoneSetupNeeded: Boolean,
        val phoneGuideSeen: Boolean,
    )

    /** The step to open at start, or null when onboarding is over (first start only). */
    fun start(inputs: Inputs): OnboardingStep? = when {
        !inputs.modelSetupDone && !inputs.hasMainModel -> OnboardingStep.Welcome
        else -> null
    }

    /** The step after [step], or null when it was the last one needed. */
    fun next(step: OnboardingStep, inputs: Inputs): OnboardingStep? = when (step) {
        OnboardingStep.Welcome -> OnboardingStep.Model
        OnboardingStep.Model -> if (inputs.phoneSetupNeeded && !inputs.phoneGuideSeen) OnboardingStep.Phone else null
        OnboardingStep.Phone -> null
    }

    /** The step's index among the progress dots. */
    fun dot(step: OnboardingStep): Int = step.ordinal
}
