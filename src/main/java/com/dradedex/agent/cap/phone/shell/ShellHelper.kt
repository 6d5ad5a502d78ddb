package com.dradedex.agent.cap.phone.shell

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.Surface
import com.dradedex.agent.core.uistate.AppProfiles
import com.dradedex.agent.shell.IHanaShell
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The helper's side of [IHanaShell], running as the `shell` uid inside the helper process. Input,
 * activity starts and app audio go through the platform's own shell commands (`input`, `am`,
 * `cmd appops`), run by [run]; virtual displays come from [DisplayManager].
 */
class ShellHelper(
    private val context: Context,
    private val run: (List<String>) -> ShellResult = ::exec,
) : IHanaShell.Stub() {

    /** One finished command: exit code and its standard output. */
    data class ShellResult(val code: Int, val out: String)

    private val displays = ConcurrentHashMap<Int, VirtualDisplay>()

    override fun createDisplay(surface: Surface?, width: Int, height: Int, dpi: Int): Int {
        if (surface == null) return -1
        val dm = context.getSystemService(DisplayManager::class.java) ?: return -1
        val vd = dm.createVirtualDisplay(
            "hana-agent", width, height, dpi, surface,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC or DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
        ) ?: return -1
        val id = vd.display.displayId
        displays[id] = vd
        return id
    }

    override fun releaseDisplay(displayId: Int) {
        displays.remove(displayId)?.release()
    }

    override fun finishDisplay(displayId: Int, keep: Array<String>?, close: Array<String>?): Bundle {
        val kept = ArrayList<String>()
        val closed = ArrayList<String>()
        // Kept apps move to the main display; the rest are stopped before the display goes.
        for (pkg in keep.orEmpty()) {
            val task = taskOf(displayId, pkg)
            if (task != null && run(listOf("am", "display", "move-stack", task.toString(), "0")).code == 0) kept += pkg
            else if (task != null && run(listOf("am", "task", "move-to-display", task.toString(), "0")).code == 0) kept += pkg
        }
        for (pkg in close.orEmpty()) {
            if (run(listOf("am", "force-stop", pkg)).code == 0) closed += pkg
        }
        releaseDisplay(displayId)
        return Bundle().apply {
            putStringArray("kept", kept.toTypedArray())
            putStringArray("closed", closed.toTypedArray())
        }
    }

    override fun tap(displayId: Int, x: Int, y: Int): Boolean =
        run(listOf("input", "-d", displayId.toString(), "tap", x.toString(), y.toString())).code == 0

    override fun swipe(displayId: Int, xs: IntArray?, ys: IntArray?, durationMs: Long): Boolean {
        if (xs == null || ys == null || xs.isEmpty() || xs.size != ys.size) return false
        if (xs.size == 1) return tap(displayId, xs[0], ys[0])
        // `input swipe` draws one straight stroke per pair of points; the time is shared out evenly.
        val step = (durationMs / (xs.size - 1)).coerceAtLeast(1L)
        for (i in 0 until xs.size - 1) {
            val r = run(listOf("input", "-d", displayId.toString(), "swipe",
                xs[i].toString(), ys[i].toString(), xs[i + 1].toString(), ys[i + 1].toString(), step.toString()))
            if (r.code != 0) return false
        }
        return true
    }

    override fun injectKey(displayId: Int, keyCode: Int): Boolean =
        run(listOf("input", "-d", displayId.toString(), "keyevent", keyCode.toString())).code == 0

    override fun startView(displayId: Int, action: String?, uri: String?, packageName: String?): Int {
        if (action == null && uri == null && packageName == null) return 6
        val cmd = arrayListOf("am", "start", "--display", displayId.toString(), "-a", action ?: "android.intent.action.VIEW")
        if (uri != null) cmd += listOf("-d", uri)
        if (packageName != null) cmd += listOf("-p", packageName)
        return started(run(cmd))
    }

    override fun startIntent(displayId: Int, intent: android.content.Intent?): Int {
        if (intent == null) return 6
        val cmd = arrayListOf("am", "start", "--display", displayId.toString(), "-a", intent.action ?: "android.intent.action.VIEW")
        intent.data?.let { cmd += listOf("-d", it.toString()) }
        intent.`package`?.let { cmd += listOf("-p", it) }
        val extras = intent.extras
        for (key in extras?.keySet().orEmpty()) {
            @Suppress("DEPRECATION")
            when (val v = extras!!.get(key)) {
                is Boolean -> cmd += listOf("--ez", key, v.toString())
                is Int -> cmd += listOf("--ei", key, v.toString())
                is Long -> cmd += listOf("--el", key, v.toString())
                null -> {}
                else -> cmd += listOf("--es", key, v.toString())
            }
        }
        return started(run(cmd))
    }

    override fun runCommand(displayId: Int, command: String?): Bundle? {
        if (command == null) return null
        val r = run(listOf("env", "HANA_DISPLAY_ID=$displayId", "sh", "-c", command))
        return Bundle().apply { putInt("code", r.code); putString("out", r.out) }
    }

    /** The start code of `am start`'s answer [r]. */
    private fun started(r: ShellResult): Int {
        return when {
            r.code == 0 && "Error" !in r.out -> 0
            "unable to resolve" in r.out.lowercase() || "no activity" in r.out.lowercase() -> 5
            "invalid" in r.out.lowercase() -> 6
            else -> 9
        }
    }

    override fun topTaskId(displayId: Int): Int = taskOf(displayId, null) ?: -1

    /** The top task on [displayId] (of [pkg] when given), read from `am stack list`. */
    private fun taskOf(displayId: Int, pkg: String?): Int? {
        val out = run(listOf("am", "stack", "list")).out
        var inDisplay = false
        for (line in out.lineSequence()) {
            val t = line.trim()
            if (t.startsWith("RootTask") || t.startsWith("Stack")) {
                inDisplay = Regex("displayId=(\\d+)").find(t)?.groupValues?.get(1)?.toIntOrNull() == displayId
                continue
            }
            if (!inDisplay || !t.startsWith("taskId=")) continue
            if (pkg != null && !t.contains("$pkg/")) continue
            return Regex("taskId=(\\d+)").find(t)?.groupValues?.get(1)?.toIntOrNull()
        }
        return null
    }

    override fun getAudioMode(packageName: String?): String? = getAudioModeInUser(packageName, 0)

    override fun getAudioModeInUser(packageName: String?, user: Int): String? {
        if (packageName == null) return null
        val r = run(listOf("cmd", "appops", "get", "--user", user.toString(), packageName, "PLAY_AUDIO"))
        if (r.code != 0) return null
        // "PLAY_AUDIO: ignore; time=..." or "No operations." when the op was never set.
        return Regex("PLAY_AUDIO: (\\w+)").find(r.out)?.groupValues?.get(1) ?: "default"
    }

    override fun setAudioMode(packageName: String?, mode: String?): Boolean = setAudioModeInUser(packageName, 0, mode)

    override fun setAudioModeInUser(packageName: String?, user: Int, mode: String?): Boolean {
        if (packageName == null || mode == null) return false
        return run(listOf("cmd", "appops", "set", "--user", user.toString(), packageName, "PLAY_AUDIO", mode)).code == 0
    }

    override fun setAudioMuted(packageName: String?, muted: Boolean): Boolean = setAudioMutedInUser(packageName, 0, muted)

    override fun setAudioMutedInUser(packageName: String?, user: Int, muted: Boolean): Boolean =
        setAudioModeInUser(packageName, user, if (muted) "ignore" else "allow")

    override fun openDevtoolsSocket(name: String?): ParcelFileDescriptor? {
        if (name.isNullOrEmpty()) return null
        val socket = LocalSocket()
        return try {
            socket.connect(LocalSocketAddress(name, LocalSocketAddress.Namespace.ABSTRACT))
            ParcelFileDescriptor.dup(socket.fileDescriptor)
        } catch (e: java.io.IOException) {
            null
        } finally {
            runCatching { socket.close() }
        }
    }

    override fun appCopyUsers(): Bundle? {
        val list = run(listOf("pm", "list", "users"))
        if (list.code != 0) return null
        // Every user but the main one (0).
        val users = AppProfiles.parseUsers(list.out).map { it.id }.filter { it != 0 }
        return Bundle().apply {
            putString("summary", "users ${users.joinToString(",").ifEmpty { "-" }}")
            putIntArray("users", users.toIntArray())
            for (u in users) {
                val pkgs = AppProfiles.parsePackages(run(listOf("pm", "list", "packages", "--user", u.toString())).out)
                putStringArray("u$u", pkgs.toTypedArray())
            }
        }
    }

    companion object {
        /** Runs [cmd] and waits up to ten seconds; a command that cannot start gives code -1. */
        fun exec(cmd: List<String>): ShellResult = try {
            val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            if (!p.waitFor(10, TimeUnit.SECONDS)) {
                p.destroy()
                ShellResult(-1, out)
            } else ShellResult(p.exitValue(), out)
        } catch (e: java.io.IOException) {
            ShellResult(-1, e.message.orEmpty())
        }
    }
}
