package com.dradedex.agent.cap.sandbox

import android.content.Context
import android.net.ConnectivityManager
import com.dradedex.agent.core.cap.sandbox.CommandResult
import com.dradedex.agent.core.cap.sandbox.SandboxPort
import com.dradedex.agent.core.cap.sandbox.SandboxStatus
import com.dradedex.agent.core.cap.sandbox.ScriptEntry
import com.dradedex.agent.core.workspace.SandboxPaths
import com.dradedex.agent.core.workspace.SandboxTree
import java.io.File
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * The sandbox on this device: commands go to the native runner (libhanarun, which starts proot
 * on the rootfs) with the conversation's workspace bound to /workspace.
 */
class AndroidSandbox(
    private val context: Context,
    private val state: SandboxState,
    private val dirs: SandboxDirs = SandboxDirs(context),
    private val exporter: ShareExporter = ShareExporter(context),
    /** Starts setup; the default is the app's [RuntimePreparer]. */
    private val startSetup: () -> Unit = { RuntimePreparer.ensure(context) },
) : SandboxPort {

    override val tree: SandboxTree get() = dirs.tree

    override fun status(): SandboxStatus = state.status.value

    override fun networkAllowed(): Boolean = state.networkAllowed

    override suspend fun prepare() {
        if (status() is SandboxStatus.Ready) return
        startSetup()
        withTimeoutOrNull(PREPARE_WAIT_MS) {
            state.status.first { it is SandboxStatus.Ready || it is SandboxStatus.Broken || it is SandboxStatus.Unsupported }
        }
    }

    override fun scriptManifest(skillDir: String): List<ScriptEntry> {
        // A skill folder is the guide's "kind/name" (its scriptSource).
        if (skillDir.split('/').any { it.isEmpty() || it == ".." }) return emptyList()
        val scripts = File(File(dirs.skills, skillDir), "scripts")
        val manifest = runCatching {
            Json.parseToJsonElement(File(scripts, "manifest.json").readText()) as? JsonObject
        }.getOrNull()
        // manifest.json, when there, marks the scripts that need the network.
        val needsNet = (manifest?.get("scripts") as? JsonArray).orEmpty().mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            val f = (o["file"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            f to ((o["network"] as? JsonPrimitive)?.booleanOrNull == true)
        }.toMap()
        return scripts.listFiles().orEmpty()
            .filter { it.isFile && !Files.isSymbolicLink(it.toPath()) && it.name != "manifest.json" }
            .sortedBy { it.name }
            .map { ScriptEntry(it.name, needsNet[it.name] == true) }
    }

    override fun hostPath(workspace: String, sandboxPath: String, resolveLinks: Boolean): File? {
        val p = SandboxPaths.normalize(sandboxPath) ?: return null
        val (base, rel) = when {
            SandboxPaths.isWritable(p) -> dirs.workspace(workspace) to SandboxPaths.relative(p)
            p == SKILLS || p.startsWith("$SKILLS/") -> dirs.skills to p.removePrefix(SKILLS).trimStart('/')
            else -> dirs.rootfs to p.trimStart('/')
        }
        val file = if (rel.isEmpty()) base else File(base, rel)
        if (!resolveLinks) return file
        val real = runCatching { file.canonicalFile }.getOrNull() ?: return null
        val realBase = runCatching { base.canonicalFile }.getOrNull() ?: return null
        return real.takeIf { it == realBase || it.path.startsWith(realBase.path + File.separator) }
    }

    override suspend fun exec(
        workspace: String,
        cwd: String,
        command: List<String>,
        timeoutSec: Int,
        network: Boolean,
    ): CommandResult {
        val ws = dirs.workspace(workspace)
        withContext(Dispatchers.IO) { ws.mkdirs() }
        val net = network && state.networkAllowed
        val argv = ProcRunner.argv(
            dirs, ws, cwd, timeoutSec, net,
            standIns = dirs.procStandIns.list().orEmpty().sorted(),
            command = command,
        )
        val env = ProcRunner.env(dirs, bridgeName = null, token = null, conversationId = workspace)
        // The runner stops the command at timeoutSec; the grace covers its own exit.
        val out = launch(argv, env, timeoutSec * 1000L + KILL_GRACE_MS)
        return CommandResult(
            exitCode = out.exitCode,
            timedOut = out.timedOut || out.exitCode == TIMEOUT_EXIT,
            killedBySystem = !out.timedOut && out.exitCode == KILLED_EXIT,
            durationMs = out.durationMs,
            output = String(out.output, Charsets.UTF_8),
            droppedBytes = out.droppedBytes,
            network = net,
        )
    }

    override suspend fun share(file: File, name: String): String = exporter.export(file, name)

    /** Free bytes where the workspaces live. */
    fun freeBytes(): Long = dirs.work.let { if (it.exists()) it.usableSpace else it.parentFile?.usableSpace ?: 0L }

    /** Bytes used by conversation [conversationId]'s workspace. */
    fun workspaceBytes(conversationId: String): Long = treeBytes(dirs.workspace(conversationId).toPath())

    /** What one launch gave: exit code, merged output (capped), and whether it ran out of time. */
    class Launched(
        val exitCode: Int,
        val output: ByteArray,
        val droppedBytes: Long,
        val timedOut: Boolean,
        val durationMs: Long,
    )

    companion object {
        private const val SKILLS = "/opt/hana/skills"
        private const val PREPARE_WAIT_MS = 120_000L
        private const val KILL_GRACE_MS = 5_000L
        /** The runner's exit code for a command stopped at its time limit. */
        const val TIMEOUT_EXIT = 124
        /** SIGKILL from outside (e.g. the system's low-memory killer). */
        const val KILLED_EXIT = 137

        /** The active network's DNS servers, empty when unknown. */
        fun dns(context: Context): List<String> = runCatching {
            val cm = context.getSystemService(ConnectivityManager::class.java)!!
            cm.getLinkProperties(cm.activeNetwork)?.dnsServers.orEmpty().mapNotNull { it.hostAddress }
        }.getOrDefault(emptyList())

        /**
         * Runs [argv] with [extraEnv] added, stdout and stderr merged; a process still running
         * after [timeoutMs] is killed.
         */
        suspend fun launch(argv: List<String>, extraEnv: Map<String, String>, timeoutMs: Long): Launched =
            runInterruptible(Dispatchers.IO) {
                val started = System.nanoTime()
                val pb = ProcessBuilder(argv).redirectErrorStream(true)
                pb.environment().putAll(extraEnv)
                val proc = pb.start()
                proc.outputStream.close()
                val collector = OutputCollector(ProcRunner.OUTPUT_LIMIT)
                val reader = Thread { runCatching { collector.drain(proc.inputStream) } }.apply { start() }
                try {
                    val done = proc.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
                    if (!done) {
                        proc.descendants().forEach { it.destroyForcibly() }
                        proc.destroyForcibly()
                        proc.waitFor()
                    }
                    reader.join(2_000)
                    val (bytes, dropped) = collector.snapshot()
                    Launched(proc.exitValue(), bytes, dropped, !done, (System.nanoTime() - started) / 1_000_000)
                } finally {
                    if (proc.isAlive) {
                        proc.descendants().forEach { it.destroyForcibly() }
                        proc.destroyForcibly()
                    }
                }
            }

        /** Bytes of the regular files below [root], links not followed; 0 when it is missing. */
        fun treeBytes(root: Path): Long {
            if (!Files.exists(root)) return 0L
            var total = 0L
            runCatching {
                Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        if (attrs.isRegularFile) total += attrs.size()
                        return FileVisitResult.CONTINUE
                    }

                    override fun visitFileFailed(file: Path, exc: java.io.IOException): FileVisitResult =
                        FileVisitResult.CONTINUE
                })
            }
            return total
        }
    }
}
