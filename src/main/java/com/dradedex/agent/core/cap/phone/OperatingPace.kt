package com.dradedex.agent.core.cap.phone

/** How fast the agent works the phone, as the person chose in the settings. */
enum class OperatingPace(
    /** The pacing this choice gives the phone's writes. */
    val pacing: AppPacing,
) {
    /** Skips every pause. */
    FAST(AppPacing.off),

    /** Short pauses that let apps settle. */
    STANDARD(AppPacing(300L)),

    /** Pauses of a person's speed. */
    HUMAN(AppPacing(1200L)),
    ;

    companion object {
        val DEFAULT = STANDARD
    }
}
