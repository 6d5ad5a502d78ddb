package com.dradedex.agent.core.run

import kotlinx.serialization.Serializable

/** Where a run came from. */
@Serializable
enum class RunOrigin { Ui, Channel, Schedule, Mcp, Child }

/** Whether someone can answer the run's questions while it works. */
@Serializable
enum class Attendance { Reachable, Unattended }

/** A run's origin and attendance; a run started from the app's own UI by default. */
@Serializable
data class RunProvenance(
    val origin: RunOrigin = RunOrigin.Ui,
    val attendance: Attendance = Attendance.Reachable,
)
