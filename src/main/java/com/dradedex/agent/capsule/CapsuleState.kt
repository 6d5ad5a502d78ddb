package com.dradedex.agent.capsule

/** The capsule surface's own shape: the small pill or the expanded cockpit. */
enum class CapsuleState { COLLAPSED, EXPANDED }
