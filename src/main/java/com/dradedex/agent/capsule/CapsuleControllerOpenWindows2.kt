package com.dradedex.agent.capsule

/** Handler the opened windows call to wake the controller. */
internal fun CapsuleController.wakeHandler(): () -> Unit = this::wake
