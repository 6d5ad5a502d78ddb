package com.dradedex.agent.task

/** The guide shown while exact alarms are not allowed, so plans may run late. */
object ExactAlarmGuide {
    const val TITLE = "Allow exact alarms so plans run on time"
}
