package com.dradedex.agent.capsule

/** Resolves a package name to the label shown while rebuilding the thread. */
internal fun CapsuleController.appLabeler(): (String) -> String = this::appLabel
