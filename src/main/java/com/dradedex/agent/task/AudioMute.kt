package com.dradedex.agent.task

/**
 * Mutes a package and restores the mode it found, persisting that mode so release survives process death.
 * A denied or absent mode read leaves nothing stored and nothing muted.
 */
class AudioMute(
    private val port: AudioPort,
    private val store: MarkerStore,
) {
    fun mute(packageName: String): Boolean = synchronized(this) {
        // The mode is stored only on the first mute, so repeated mutes keep the original mode, not
        // the muted one.
        val known = store.load().orEmpty()
        if (packageName !in known) {
            val mode = port.mode(packageName) ?: return false
            // Saved before muting, so a restart after the mute can still restore it.
            store.save(known + (packageName to mode))
        }
        port.mute(packageName)
    }

    fun restore(packageName: String): Boolean = synchronized(this) {
        val known = store.load().orEmpty()
        if (packageName !in known) return true
        // A failed set keeps the entry for a later retry.
        if (!port.setMode(packageName, known[packageName] ?: "default")) return false
        val left = known - packageName
        if (left.isEmpty()) store.clear() else store.save(left)
        true
    }

    fun restoreAll(): Boolean = synchronized(this) {
        val known = store.load() ?: return true
        // Entries that failed to restore stay stored; the rest are dropped.
        val failed = known.filterKeys { !port.setMode(it, known[it] ?: "default") }
        if (failed.isEmpty()) store.clear() else store.save(failed)
        failed.isEmpty()
    }
}
