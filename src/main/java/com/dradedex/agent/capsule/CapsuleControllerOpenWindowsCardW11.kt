package com.dradedex.agent.capsule

/** Handler the card window calls on a touch outside of it. */
internal fun CapsuleController.outsideHandler(): () -> Unit = this::outside
