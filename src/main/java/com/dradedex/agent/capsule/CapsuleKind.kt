package com.dradedex.agent.capsule

/**
 * What a capsule line is about. The declaration order is the queue order: the run the user is
 * handling comes first, then the ones that need the user, then work in progress, then endings.
 */
enum class CapsuleKind(val needsYou: Boolean = false) {
    HandedOver,
    NeedTakeover(true),
    NeedConfirm(true),
    NeedAnswer(true),
    NeedStep(true),
    Running,
    Held,
    Done,
    Failed,
    Cancelled,
    KeptPage,
    Idle,
}
