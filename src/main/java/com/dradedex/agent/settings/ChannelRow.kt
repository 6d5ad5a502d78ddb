package com.dradedex.agent.settings

/** One channel's level and whether it should warn. */
data class ChannelRow(val channelId: String, val level: ChannelLevel, val warn: Boolean)
