/*
 * Describes one developer toggle whose change callback returns updated SpeedFlags.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.core.agent.SpeedFlags

data class DevSwitch(val id: String, val title: String, val subtitle: String, val checked: Boolean, val change: (Boolean) -> SpeedFlags)
