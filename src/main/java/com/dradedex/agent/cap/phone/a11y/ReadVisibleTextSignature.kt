package com.dradedex.agent.cap.phone.a11y

/**
 * Delegates directly to frameSignature() with no further processing applied.
 */
private fun AndroidScreen.readVisibleTextSignature(): IntArray = frameSignature()
