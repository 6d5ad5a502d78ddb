package com.dradedex.agent.task

/** Reads, mutes and sets a package's audio mode. */
interface AudioPort {
    /**
     * Null when the mode cannot be read; the package is then left unmuted.
     */
    fun mode(packageName: String): String?
    fun mute(packageName: String): Boolean
    /**
     * False makes AudioMute keep the stored mode.
     */
    fun setMode(packageName: String, mode: String): Boolean
}
