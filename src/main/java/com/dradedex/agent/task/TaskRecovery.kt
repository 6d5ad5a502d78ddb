package com.dradedex.agent.task

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import com.dradedex.agent.cap.phone.shell.SharedShell
import com.dradedex.agent.settings.KeystoreKeyCipher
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
 * markers it could settle. The user's clipboard text a paste replaced is kept in [clip] until it is
 * put back; [recover] puts it back when the clipboard still holds the pasted text.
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

    private val app = context.applicationContext
    private val dir = File(app.filesDir, "task-recovery")
    private val live = HashSet<String>()
    private val clipFile = File(dir, "clipboard")

    /** The clipboard a paste replaced, encrypted in `task-recovery/clipboard` until it is put back. */
    val clip = ClipBackup(
        read = { clipFile.takeIf { it.exists() }?.readText() },
        write = { if (it == null) clipFile.delete() else { dir.mkdirs(); clipFile.writeText(it) } },
        cipher = KeystoreKeyCipher(CLIP_KEY_ALIAS),
    )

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
            .filter { k -> live.none { safe(it) == k } }

    /** Restores what the left-over tasks changed; returns how many were settled. */
    suspend fun recover(): Int {
        restoreClipboard()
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

    /** Puts back the user's clipboard text a paste left behind when the clipboard still holds ours. */
    private fun restoreClipboard() {
        val (original, ours) = clip.load() ?: return clip.clear()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        if (clipboard?.primaryClip?.getItemAt(0)?.text?.toString() == ours) {
            clipboard.setPrimaryClip(ClipData.newPlainText(null, original))
        }
        clip.clear()
    }

    private fun safe(key: String) = key.filter { it.isLetterOrDigit() || it == '-' || it == '_' }

    private companion object {
        const val CLIP_KEY_ALIAS = "hana-clip-backup"
    }
}
