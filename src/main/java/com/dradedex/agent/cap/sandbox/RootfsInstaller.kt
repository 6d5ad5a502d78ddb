package com.dradedex.agent.cap.sandbox

import android.content.Context
import android.os.Build
import com.dradedex.agent.R
import com.dradedex.agent.core.cap.sandbox.RootfsExtractor
import com.dradedex.agent.core.cap.sandbox.SandboxStatus
import com.dradedex.agent.core.workspace.SandboxError
import com.dradedex.agent.i18n.tr
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tukaani.xz.XZInputStream

/**
 * Installs (or repairs) the rootfs in resumable steps: each completed step is
 * marked against the bundle version, and a later install continues after the
 * last marked step. [install], [reset] and [clearWorkspaces] run under the
 * tree's exclusive lock.
 *
 * The device-dependent probes are injectable; production reads the real device.
 */
class RootfsInstaller(
    private val dirs: SandboxDirs,
    private val state: SandboxState,
    private val bundle: RuntimeBundle,
    private val abis: () -> List<String> = { Build.SUPPORTED_ABIS.toList() },
    private val freeBytes: () -> Long = { dirs.root.parentFile?.usableSpace ?: 0L },
    private val selfTest: suspend () -> Pair<Int, String> = { Companion.runSelfTest(dirs) },
    private val procReadable: (String) -> Boolean = Companion::hostCanRead,
    private val prepareDev: (File) -> Unit = { ProotDevices.prepareRootfsDev(it, dirs.gate) },
    private val clientScript: () -> ByteArray? = { null },
    private val dnsServers: () -> List<String> = { emptyList() },
    private val syncSkills: suspend () -> Unit = {},
) {
    private val fresh: File get() = File(dirs.root, "rootfs.new")

    private val old: File get() = File(dirs.root, "rootfs.old")

    /**
     * Runs the remaining steps, resuming after the last completed one.
     * [onProgress] fires on the IO dispatcher.
     */
    suspend fun install(onProgress: (InstallStep, Int) -> Unit) =
        dirs.tree.exclusive { withContext(Dispatchers.IO) {
            // A Ready sandbox at the bundle version has no remaining work.
            if (state.completedStep() == InstallStep.Done &&
                state.status.value is SandboxStatus.Ready &&
                state.installedVersion == bundle.version) {
                onProgress(InstallStep.Done, 100)
                return@withContext
            }
            val last = state.completedStep()
            // A null marker starts at Check. After Done the next index is past the end, so
            // getOrNull gives null and the run also restarts at Check.
            val current = last?.let { STEPS.getOrNull(STEPS.indexOf(it) + 1) } ?: InstallStep.Check
            // Any step marker at an older bundle version reinstalls from Check.
            val startAt = if (last != null && state.installedVersion != bundle.version) {
                InstallStep.Check
            } else {
                current
            }
            try {
                for (step in STEPS.drop(STEPS.indexOf(startAt))) {
                    onProgress(step, PERCENT.getValue(step))
                    state.installing(step.label, PERCENT.getValue(step))
                    run(step)
                    // A step is marked only after it returns, so a step that throws runs again on
                    // the next install.
                    state.markStep(step, bundle.version)
                }
            } catch (e: CancellationException) {
                // Rethrowing keeps the cancellation propagating after the sandbox is marked
                // broken.
                state.markBroken(tr(R.string.install_interrupted))
                throw e
            } catch (e: Exception) {
                state.markBroken(e.message ?: e.javaClass.simpleName)
                throw e
            } finally {
                // Runs after success, failure and cancellation alike.
                state.cleared()
            }
        } }

    /** Removes the sandbox root and tmp under the tree lock. */
    suspend fun reset() = dirs.tree.exclusive { withContext(Dispatchers.IO) {
        state.resetting()
        try {
            deleteReachable(dirs.root)
            deleteReachable(dirs.tmp)
        } finally {
            // The resetting status is cleared even when a delete fails.
            state.cleared()
        }
    } }

    /** Deletes the workspaces under the same lock as [install]. */
    suspend fun clearWorkspaces() = dirs.tree.exclusive { withContext(Dispatchers.IO) {
        deleteReachable(dirs.work)
    } }

    private suspend fun run(step: InstallStep) = when (step) {
        InstallStep.Check -> check()
        InstallStep.Extract -> extractAndSwap()
        InstallStep.Configure -> configure()
        InstallStep.Skills -> syncSkills()
        // Removes a rootfs.old that an interrupted swap left behind.
        InstallStep.Done -> deleteReachable(old)
    }

    /**
     * Unpacks the bundle into rootfs.new while hashing the compressed stream,
     * checks the digest, then swaps rootfs.new in.
     */
    private fun extractAndSwap() {
        // Clears leftovers of an interrupted extraction or swap, so unpacking starts from an empty
        // rootfs.new.
        RootfsExtractor.deleteTree(fresh)
        deleteReachable(old)
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            DigestInputStream(BufferedInputStream(bundle.open(), 65536), digest).use { ds ->
                // XZInputStream must not close the digest stream: the rest is
                // still drained for the digest.
                val keepOpen = object : FilterInputStream(ds) {
                    override fun close() {}
                }
                RootfsExtractor.extractTar(
                    XZInputStream(keepOpen), fresh, bundle.maxBytes, bundle.maxEntries)
                val buf = ByteArray(65536)
                while (ds.read(buf) >= 0) Unit // drain the rest: digest whole stream
            }
            // Lowercase hex, two digits per byte; a byte of -1 formats as "ff". The comparison is
            // case-sensitive, so bundle.sha256 must be lowercase.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (actual != bundle.sha256) {
                // Thrown inside the try, so a checksum mismatch also deletes rootfs.new and is
                // wrapped as an unpack failure.
                throw IOException(tr(R.string.install_checksum))
            }
        } catch (e: Exception) {
            RootfsExtractor.deleteTree(fresh)
            throw IOException(tr(R.string.install_unpack_failed, e.message), e)
        }
        // Atomic renames: the current rootfs moves to rootfs.old, then
        // rootfs.new takes its place.
        if (Files.exists(dirs.rootfs.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            Files.move(dirs.rootfs.toPath(), old.toPath(), StandardCopyOption.ATOMIC_MOVE)
        }
        Files.move(fresh.toPath(), dirs.rootfs.toPath(), StandardCopyOption.ATOMIC_MOVE)
        deleteReachable(old)
    }

    private suspend fun check() {
        if ("arm64-v8a" !in abis()) throw IOException(tr(R.string.install_unsupported))
        val free = freeBytes()
        val needed = 2 * bundle.maxBytes // extraction headroom above the size bound
        if (free < needed) {
            // Both figures are in MiB: 3_221_225_472 free bytes shows as 3072. With no parent
            // directory, free is 0, so the check fails.
            throw IOException(tr(R.string.install_no_space, needed shr 20, free / (1 shl 20)))
        }
        val (code, out) = selfTest()
        val lines = out.lines().map { it.trim() }
        // The first output line must be exactly "hanarun ok" after trimming. The error shows the
        // last non-empty line, or the exit code if every line is empty.
        if (code != 0 || lines.firstOrNull() != "hanarun ok") {
            throw IOException(tr(R.string.install_cannot_start,
                lines.lastOrNull { it.isNotEmpty() } ?: tr(R.string.install_exit_code, code)))
        }
        // The self-test reports a missing seccomp filter on a marker line; its
        // reason is recorded.
        state.recordIsolation(lines.firstOrNull { it.startsWith("seccomp unavailable") }
            ?.removePrefix("seccomp unavailable:")?.trim())
    }

    private fun configure() {
        writeInRootfs("etc/hosts", "127.0.0.1 localhost\n::1 localhost\n")
        val servers = dnsServers().ifEmpty { FALLBACK_DNS }
        // One nameserver line per server, so two servers give two lines.
        writeInRootfs("etc/resolv.conf", servers.joinToString(separator = "") { "nameserver $it\n" })
        // A missing client script fails the Configure step.
        val client = this.clientScript()
            ?: throw IOException(tr(R.string.install_no_client))
        writeInRootfs("usr/local/bin/hana", client, executable = true)
        prepareDev(dirs.rootfs)
        writeProcStandIns()
    }

    private fun writeInRootfs(rel: String, text: String) =
        writeInRootfs(rel, text.toByteArray(), executable = false)

    private fun writeInRootfs(rel: String, bytes: ByteArray, executable: Boolean) {
        try {
            // 493 = rwxr-xr-x, 420 = rw-r--r--
            dirs.gate.replace(dirs.rootfs, rel, bytes, if (executable) 493 else 420)
        } catch (e: SandboxError) {
            // Turned into an IOException so that install records a message naming the file and the
            // error code.
            throw IOException("$rel cannot be written in the rootfs (${e.code})")
        }
    }

    /**
     * Deletes [dir] through the workspace gate, by name relative to its
     * parent. A [dir] without a parent is ignored.
     */
    private fun deleteReachable(dir: File) {
        val parent = dir.parentFile ?: return
        dirs.gate.deleteTree(parent, dir.name)
    }

    /** Writes stand-ins for the /proc files the host does not let the app read. */
    private fun writeProcStandIns() {
        RootfsExtractor.deleteTree(dirs.procStandIns)
        dirs.procStandIns.mkdirs()
        for ((name, content) in procStandInContents()) {
            // A path counts as readable when it opens and read() does not throw, so an empty file
            // also counts.
            if (!procReadable("/proc/$name")) {
                File(dirs.procStandIns, name).writeText(content)
            }
        }
    }

    companion object {
        private val STEPS = InstallStep.entries.toList() // declaration = dependency order
        /**
         * Every step needs an entry; getValue throws for a missing key.
         */
        private val PERCENT = mapOf(
            InstallStep.Check to 0, InstallStep.Extract to 5, InstallStep.Configure to 90,
            InstallStep.Skills to 95, InstallStep.Done to 100,
        )

        /** Wires the installer to the real device. */
        fun create(context: Context): RootfsInstaller {
            val app = context.applicationContext
            val dirs = SandboxDirs(app)
            return RootfsInstaller(
                dirs = dirs,
                state = SandboxState.get(app),
                bundle = RuntimeBundle.bundled(app),
                clientScript = {
                    runCatching { app.assets.open("sandbox/hana").use { it.readBytes() } }.getOrNull()
                },
                dnsServers = { AndroidSandbox.dns(app) },
                syncSkills = { SkillsSync.sync(dirs) },
            )
        }

        /**
         * Any exception, including a denied open, counts as unreadable.
         */
        private fun hostCanRead(path: String): Boolean = runCatching {
            FileInputStream(File(path)).use { it.read() }
        }.isSuccess

        /** Runs the runner's self-test; returns its exit code and output. */
        private suspend fun runSelfTest(dirs: SandboxDirs): Pair<Int, String> {
            val out = AndroidSandbox.launch(
                argv = listOf(dirs.lib("libhanarun.so").path, "--self-test"),
                extraEnv = emptyMap(), timeoutMs = 15_000,
            )
            return out.exitCode to String(out.output)
        }

        /** Host-level contents for the /proc stand-ins. */
        private fun procStandInContents(): Map<String, String> {
            // At least one core, so at least one cpuN line is written.
            val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
            val btimeSec = System.currentTimeMillis() / 1000
            val stat = buildString {
                append("cpu  0 0 0 0 0 0 0 0 0 0\n")
                // With 4 cores this writes cpu0 through cpu3.
                repeat(cores) { append("cpu$it 0 0 0 0 0 0 0 0 0 0\n") }
                append("intr 0\nctxt 0\nbtime $btimeSec\nprocesses 1\nprocs_running 1\n")
                append("procs_blocked 0\nsoftirq 0 0 0 0 0 0 0 0 0 0 0\n")
            }
            return linkedMapOf(
                "stat" to stat,
                "loadavg" to "0.00 0.00 0.00 1/1 1\n",
                "uptime" to "1.00 1.00\n",
                "version" to "Linux version ${System.getProperty("os.version") ?: "0"} " +
                    "(hana@sandbox) #1 SMP PREEMPT\n",
                "vmstat" to
                    "nr_free_pages 0\nnr_inactive_anon 0\nnr_active_anon 0\nnr_inactive_file 0\n" +
                    "nr_active_file 0\npgpgin 0\npgpgout 0\npswpin 0\npswpout 0\n",
            )
        }
    }
}

/** The install steps, in the order they run. */
enum class InstallStep { Check, Extract, Configure, Skills, Done }

val InstallStep.label: String get() = when (this) {
    InstallStep.Check -> tr(R.string.install_check)
    InstallStep.Extract -> tr(R.string.install_extract)
    InstallStep.Configure -> tr(R.string.install_configure)
    InstallStep.Skills -> tr(R.string.install_skills)
    // Done reuses the generic completed-result string.
    InstallStep.Done -> tr(R.string.result_completed)
}

/** Name servers written into the rootfs when the device reports none. */
internal val FALLBACK_DNS = listOf("1.1.1.1", "8.8.8.8")
