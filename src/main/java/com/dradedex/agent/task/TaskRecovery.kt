package com.dradedex.agent.task

import android.content.Context
import android.util.Log
import com.dradedex.agent.cap.phone.shell.SharedShell
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Undoes what a task left on the phone when the process died under it. Each running task has a
 * marker file (`filesDir/task-recovery/<key>.run`) and the audio modes it changed
 * (`<key>.mute`); [endRun] removes both when the task ends normally. At start, [recover] restores
 * the audio of every task that left markers behind, through the shell helper, and drops the
 * markers it could settle.
 */
class TaskRecovery(
    context: Context,
    private val shell: SharedShell,
    /** How long [recover] waits for the shell helper to connect. */
    private val shellWaitMs: Long = 10_000L,
) {
    /** Implemented by the application: the process's task recovery. */
    interface Owner {
        val taskRecovery: TaskRecovery
    }

    private val dir = File(context.applicationContext.filesDir, "task-recovery")
    private val live = HashSet<String>()

    /** Marks the task [key] as running; its audio markers go to the returned store. */
    @Synchronized
    fun beginRun(key: String): MarkerStore {
        dir.mkdirs()
        File(dir, "${safe(key)}.run").writeText(System.currentTimeMillis().toString())
        live += key
        return markers(key)
    }

    fun markers(key: String): MarkerStore = FileMarkerStore(File(dir, "${safe(key)}.mute"))

    /** The task [key] ended and restored what it changed. */
    @Synchronized
    fun endRun(key: String) {
        live -= key
        File(dir, "${safe(key)}.run").delete()
        File(dir, "${safe(key)}.mute").delete()
    }

    /** Keys of tasks that did not end in a process before this one. */
    @Synchronized
    fun leftOver(): List<String> =
        dir.listFiles { f -> f.name.endsWith(".run") }.orEmpty().map { it.name.removeSuffix(".run") }
            .filter { it !in live }

    /** Restores what the left-over tasks changed; returns how many were settled. */
    suspend fun recover(): Int {
        val keys = leftOver()
        if (keys.isEmpty()) return 0
        var settled = 0
        val pending = keys.filter { markers(it).load().isNullOrEmpty() }
        // Tasks that changed nothing are settled at once.
        pending.forEach { endRun(it); settled++ }
        val muted = keys - pending.toSet()
        if (muted.isEmpty()) return settled
        val binding = withContext(Dispatchers.IO) { shell.acquire() }
        try {
            // Without the helper nothing can be restored now; the markers stay for the next start.
            val helper = withTimeoutOrNull(shellWaitMs) { binding.shell.filterNotNull().first() } ?: return settled
            for (key in muted) {
                val restored = runCatching { AudioMute(ShellAudio(helper), markers(key)).restoreAll() }
                    .onFailure { Log.w("HanaTask", "could not restore audio of $key", it) }
                    .getOrDefault(false)
                if (restored) { endRun(key); settled++ }
            }
        } finally {
            shell.release()
        }
        return settled
    }

    private fun safe(key: String) = key.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
}
