package com.dradedex.agent.capsule

/** When the floating capsule shows: never, while tasks run with Hana in the background, or always. */
enum class CapsuleMode {
    Off,
    DuringTasks,
    Always;

    companion object {
        val DEFAULT = DuringTasks
    }
}
