package com.dradedex.agent.about

/** Phase of an update download. */
enum class DownloadPhase { Idle, Downloading, Paused, Ready, Failed }
