package com.dradedex.agent.capsule

/** The phase of a task as the capsule's mascot shows it. */
enum class AgentTaskPhase { Idle, Starting, Exploring, Operating, Approaching, Soothing, Done, Failed }
