/*
 * A function object that hands each device challenge to the setup model's publishDevice.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.core.oauth.DeviceChallenge

internal class XaiSessionPublisher(
  private val receiver: ModelSetupViewModel,
) : (DeviceChallenge) -> Unit {
  override fun invoke(challenge: DeviceChallenge) = receiver.publishDevice(challenge)
}
