package com.dradedex.agent.capsule

/** Handler the opened windows call when the user goes back. */
internal fun CapsuleController.backHandler(): () -> Unit = this::back
