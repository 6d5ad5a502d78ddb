package com.dradedex.agent.ui

/** One agent step = one timeline card. */
data class TimelineStep(
    val step: Int,
    val said: String,                 // what the model said in this step
    val tool: String?,                // tool used, if any
    val detail: String?,              // target — what the tool acted on
    val result: String?,              // outcome of the step
    val tags: List<Tag>,              // tags shown on the step card
    val screenshotId: Int?,           // screenshot linked to this step, if any
    // This step's inner activities and its timing.
    val activities: List<TimelineActivity> = emptyList(),
    val timing: StepTiming = StepTiming(),
    // The role that acted this step; null when not set.
    val modelRole: String? = null,
    val modelTag: Tag? = null,        // model tag for this step
)
