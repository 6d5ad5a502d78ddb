package com.dradedex.agent.capsule

/** The card's close callback. */
class CardClosedFunction(private val controller: CapsuleController) : Function0<Unit> {
        /**
         * Forwards each close to the controller; keeps no state itself.
         */
        override fun invoke() = controller.closed()
    }
