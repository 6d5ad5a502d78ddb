package com.dradedex.agent.core.cap.phone

/** What a shell command is reaching for; carries the tool the model should call instead. */
object CommandSteer {
    /**
     * Classify a shell command by what it is reaching for, or null when it matches none of the
     * steered purposes. See [Purpose.feedbackKey].
     */
    fun purpose(command: String): Purpose? {
        // Input kinds named in the command, e.g. "input -d 0 tap 10 20" gives {"tap"} and "input
        // touchscreen swipe …" gives {"swipe"}.
        val kinds = INPUT.findAll(command).map { it.groupValues[1] }.toSet()
        val startsActivity = LAUNCH.containsMatchIn(command)
        return when {
            // A SEND launch that names the STREAM extra is not Share; it falls through and usually
            // classifies as Launch, so it is refused only when steered.
            startsActivity && SHARE.containsMatchIn(command) && !command.contains(STREAM) -> Purpose.Share
            "text" in kinds -> Purpose.Type
            // Checked after Type, so a command with both "input text" and "input tap" is Type.
            kinds.any { it in GESTURES } -> Purpose.Gesture
            "keyevent" in kinds || "keycombination" in kinds -> Purpose.Key
            // Lowest priority: a launch chained with any input command is classified by the input.
            startsActivity -> Purpose.Launch
            else -> null
        }
    }

    /** What a refused command was reaching for. [feedbackKey] names the tool the model should call. */
    enum class Purpose(val feedbackKey: String) {
        Gesture("system_command.use_tap"),
        Type("system_command.use_type"),
        Key("system_command.use_key"),
        Launch("system_command.use_launch"),
        Share("system_command.use_share"),
    }

    /**
     * Matched anywhere in the command, not only within the share intent.
     */
    private const val STREAM = "android.intent.extra.STREAM" // an attached file

    /** Starts an activity — `am start` / `am start-activity` / `cmd activity start` / `monkey -p`. */
    private val LAUNCH = Regex("(?:^|[;&|(\\s])(?:am\\s+(?:start|start-activity)\\b|cmd\\s+activity\\s+start(?:-activity)?\\b|monkey\\s+(?:.*\\s)?-p\\s)")

    /** Gesture contexts that belong with `tap_at` rather than text/key input. */
    private val GESTURES: Set<String> = setOf("tap", "swipe", "draganddrop", "motionevent", "press", "roll")

    /** Share intent — the action token or its SEND short form, quoted or not. */
    private val SHARE = Regex("(?:android\\.intent\\.action\\.SEND|-a\\s+[\"']?SEND)(?![A-Za-z_])")

    /** The input kind follows an optional input source (e.g. `touchscreen`) and an optional `-d <display>` flag. */
    private val INPUT = Regex("(?:^|[;&|(\\s])input\\s+(?:(?:touchscreen|touchpad|keyboard|mouse|stylus|trackball|dpad|gamepad|joystick|rotaryencoder|touchnavigation)\\s+)?(?:-d\\s+\\S+\\s+)?([a-z]+)")

    // ── Steering decision ────────────────────────────────────────────────────

    /**
     * A share command is always refused; any other classified command is refused when [steered].
     */
    fun refuses(purpose: Purpose?, steered: Boolean): Boolean =
        purpose == Purpose.Share || (purpose != null && steered)
}
