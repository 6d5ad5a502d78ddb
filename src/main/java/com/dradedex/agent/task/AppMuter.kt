package com.dradedex.agent.task

import com.dradedex.agent.cap.phone.shell.AppAudioKey

/** Mutes apps' audio around a task's staging and opening, keyed by [AppAudioKey]. */
class AppMuter(
    private val audio: AudioMute,
    private val enabled: () -> Boolean,
    private val mutable: (packageName: String) -> Boolean,
    private val onMainScreen: (packageName: String, user: Int?) -> Boolean,
    // failure surface, fired when an opened app is left unmuted
    private val failed: (packageName: String) -> Unit,
) {
    /**
     * Keys whose mute succeeded; a key leaves this set only after its restore succeeds.
     */
    private val muted = HashSet<String>()

    // staged but not yet confirmed on screen — a baseline restore unmutes these, so no staging dangles
    private val early = HashSet<String>()

    @Synchronized
    fun beforeOpen(packageName: String, user: Int?) {
        val key = AppAudioKey.of(packageName, user)
        // the main screen owns its volume: never mute it while staging
        if (key in muted || !wanted(packageName) || onMainScreen(packageName, user)) return
        if (audio.mute(key)) {
            muted.add(key)
            early.add(key)
        }
    }

    @Synchronized
    fun opened(packageName: String, user: Int?) {
        val key = AppAudioKey.of(packageName, user)
        early.remove(key) // reached the screen: no longer a staging-only mute
        // Already muted while staging, or not wanted: nothing to do and no failure reported.
        if (key in muted || !wanted(packageName)) return
        // An app on the main screen or a failed mute counts as left unmuted and is reported.
        if (!onMainScreen(packageName, user) && audio.mute(key)) muted.add(key)
        else failed(packageName)
    }

    @Synchronized
    fun notOpened(packageName: String, user: Int?) {
        val key = AppAudioKey.of(packageName, user)
        if (key !in early) return // not a staging-only mute: not ours to undo
        early.remove(key)
        // If the restore fails, the key stays in muted.
        if (audio.restore(key)) muted.remove(key)
    }

    fun release(packageName: String, user: Int?): Boolean = synchronized(this) {
        val key = AppAudioKey.of(packageName, user)
        early.remove(key)
        // A failed restore keeps the key in muted and returns false, so a later release can retry.
        if (audio.restore(key)) muted.remove(key)
        else return false
        true
    }

    private fun wanted(packageName: String): Boolean = enabled() && mutable(packageName)
}
