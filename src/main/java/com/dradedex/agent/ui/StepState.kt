package com.dradedex.agent.ui

/** Display state for a step row. */
enum class StepState { Ok, Run, Wait, Dim }
