/*
 * Returns the screen's frameSignature() unchanged, for visible-text reading.
 */
package com.dradedex.agent.cap.phone.a11y

internal fun AndroidScreen.readVisibleTextSignature(): IntArray = frameSignature()
