package com.dradedex.agent.capsule

/**
 * The idle fade: after [IDLE_MS] of idling the ball recedes to [BALL] alpha.
 */
object CapsuleFade {
    /**
     * At exactly 3000 ms of idling the ball fades; at 2999 ms it is still fully shown.
     */
    const val IDLE_MS = 3000L
    const val BALL = 0.4f

    /** Full opacity for the pill, for anything that needs you or was handed over, and before [IDLE_MS] of idling. */
    fun alpha(kind: CapsuleKind, needCount: Int, pill: Boolean, idleFor: Long): Float =
        if (pill || kind.needsYou || needCount > 0 || kind == CapsuleKind.HandedOver || idleFor < IDLE_MS) 1f else BALL
}
