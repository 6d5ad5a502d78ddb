package com.dradedex.agent.core.cap.sandbox

import com.dradedex.agent.core.tool.ArgError
import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.fail
import com.dradedex.agent.core.tool.invalidArguments
import com.dradedex.agent.core.tool.ok
import com.dradedex.agent.core.workspace.SandboxError
import com.dradedex.agent.core.workspace.SandboxPaths
import com.dradedex.agent.core.workspace.SandboxTree
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * What the sandbox tools do, over a [SandboxPort], in the conversation's workspace
 * ([workspace] is read at each call). [run] waits for setup, hands the workspace to a tool and
 * turns a [SandboxError] or bad argument into the failure the model reads.
 */
class SandboxTools(
    private val port: SandboxPort,
    private val workspace: () -> String,
    private val visionEnabled: Boolean,
    private val onCommand: (String) -> Unit = {},
    private val onProgress: (String) -> Unit = {},
    private val onPreparing: () -> Unit = {},
    private val onScript: ((String) -> Unit)? = null,
    private val searchLimits: SearchLimits = SearchLimits(),
) {
    val tree: SandboxTree get() = port.tree

    /** Usable now, or once setup finishes: not on an unsupported or broken device. */
    fun available(): Boolean = when (port.status()) {
        is SandboxStatus.Unsupported, is SandboxStatus.Broken -> false
        else -> true
    }

    /** Runs a tool body with the workspace and the port once the sandbox is Ready. */
    suspend fun run(block: suspend SandboxTools.(ws: String, port: SandboxPort) -> ToolExecution): ToolExecution {
        if (port.status() !is SandboxStatus.Ready) {
            onPreparing()
            port.prepare()
        }
        val s = port.status()
        if (s !is SandboxStatus.Ready) {
            return fail("sandbox_not_ready", when (s) {
                is SandboxStatus.Broken -> "The sandbox could not be set up: ${s.reason}"
                is SandboxStatus.Unsupported -> "This device cannot run the sandbox: ${s.reason}"
                else -> "The sandbox is still being set up; try again in a minute."
            }, s is SandboxStatus.Installing || s is SandboxStatus.NotInstalled)
        }
        return try {
            block(workspace(), port)
        } catch (e: SandboxError) {
            fail(e.code, e.message, e.recoverable)
        } catch (e: ArgError) {
            invalidArguments(e)
        }
    }

    /** The same, for a body that takes the tools as a parameter, with the Ready status. */
    @JvmName("runWithTools")
    suspend fun run(block: suspend (tools: SandboxTools, ws: String, ready: SandboxStatus.Ready) -> ToolExecution): ToolExecution =
        run { ws, p -> block(this, ws, p.status() as? SandboxStatus.Ready ?: SandboxStatus.Ready(p.networkAllowed())) }

    /** run_command: a shell line in /workspace (or [cwd] below it), with a time limit. */
    suspend fun runCommand(a: Args, ws: String): ToolExecution {
        val command = a.str("command", max = MAX_COMMAND) ?: throw ArgError("command", "required")
        val timeout = a.int_("timeoutSec", 1, 600) ?: DEFAULT_TIMEOUT_SEC
        val cwd = cwd(a.str("cwd"))
        val network = a.bool("network", false)
        if (network && !port.networkAllowed()) {
            throw SandboxError("network_off", "The network is off for sandbox commands; the user can allow it in settings.", false)
        }
        onCommand(command)
        return commandResult(port.exec(ws, cwd, listOf("/bin/sh", "-c", command), timeout, network))
    }

    /** run_bundled_script: a script shipped with a skill, run from the skill's scripts folder. */
    suspend fun runScript(a: Args, ws: String): ToolExecution {
        val skill = a.str("skill") ?: throw ArgError("skill", "required")
        val script = a.str("script") ?: throw ArgError("script", "required")
        val args = a.strList("args", 0, 50, 1000).orEmpty()
        val timeout = a.int_("timeoutSec", 1, 600) ?: DEFAULT_TIMEOUT_SEC
        val entry = port.scriptManifest(skill).firstOrNull { it.file == script }
            ?: throw SandboxError("script_not_found", "$skill has no bundled script $script.", true)
        if (entry.network && !port.networkAllowed()) {
            throw SandboxError("network_off", "$script needs the network, which is off for the sandbox.", false)
        }
        onScript?.invoke("$skill/$script")
        val path = "$SKILLS/$skill/scripts/$script"
        val interpreter = when (script.substringAfterLast('.', "")) {
            "py" -> listOf("python3", path)
            "js" -> listOf("node", path)
            else -> listOf("/bin/sh", path)
        }
        return commandResult(port.exec(ws, "", interpreter + args, timeout, entry.network))
    }

    private fun commandResult(r: CommandResult): ToolExecution {
        val (text, clipped) = OutputClip.clip(r.output)
        return ok {
            put("ok", r.exitCode == 0 && !r.timedOut)
            put("exitCode", r.exitCode)
            put("output", text)
            if (clipped || r.droppedBytes > 0) put("truncated", true)
            if (r.timedOut) put("timedOut", true)
            if (r.killedBySystem) put("killedBySystem", true)
            put("durationMs", r.durationMs)
            put("network", r.network)
        }
    }

    /** read_file: text from a sandbox file, by byte offset and limit. */
    fun readFile(a: Args, ws: String): ToolExecution {
        val path = normalized(a.str("path"))
        val offset = (a.int_("offset", 0, Int.MAX_VALUE) ?: 0).toLong()
        val limit = a.int_("limit", 1, MAX_READ) ?: DEFAULT_READ
        val file = port.hostPath(ws, path, true)
            ?: throw SandboxError("path_outside_workspace", "$path leads outside the sandbox.", true)
        val nio = file.toPath()
        if (!Files.exists(nio)) throw SandboxError("file_not_found", "$path does not exist.", true)
        if (!Files.isRegularFile(nio)) throw SandboxError("not_a_file", "$path is not a regular file.", true)
        val bytes = RandomAccessFile(file, "r").use { raf ->
            val size = raf.length()
            val n = (size - offset).coerceIn(0, limit.toLong()).toInt()
            ByteArray(n).also { raf.seek(offset.coerceAtMost(size)); raf.readFully(it) } to size
        }
        val (content, size) = bytes
        return ok {
            put("path", path)
            put("content", String(content, Charsets.UTF_8))
            put("offset", offset)
            put("bytesRead", content.size)
            put("size", size)
            put("eof", offset + content.size >= size)
        }
    }

    /** write_file: replace or append text, only under /workspace. */
    fun writeFile(a: Args, ws: String): ToolExecution {
        val path = normalized(a.str("path"))
        if (!SandboxPaths.isWritable(path) || path == SandboxPaths.WORKSPACE) {
            throw SandboxError("path_outside_workspace", "Only files inside /workspace can be written.", true)
        }
        val content = a.str("content", min = 0) ?: throw ArgError("content", "required")
        val bytes = content.toByteArray(Charsets.UTF_8)
        if (bytes.size > MAX_WRITE) throw ArgError("content", "must be at most 1 MB")
        val append = a.bool("append", false)
        val file = port.hostPath(ws, path, false)!!
        // Every folder on the way must stay inside the workspace, links included.
        val wsRoot = port.hostPath(ws, SandboxPaths.WORKSPACE, false)!!
        wsRoot.mkdirs()
        file.parentFile.mkdirs()
        if (port.hostPath(ws, path.substringBeforeLast('/'), true) == null ||
            (Files.isSymbolicLink(file.toPath()) && port.hostPath(ws, path, true) == null)
        ) {
            throw SandboxError("path_outside_workspace", "$path leads outside /workspace.", true)
        }
        if (file.isDirectory) throw SandboxError("is_a_directory", "$path is a directory.", true)
        if (append) file.appendBytes(bytes) else file.writeBytes(bytes)
        return ok {
            put("path", path)
            put("bytesWritten", bytes.size)
            put("size", file.length())
        }
    }

    /** search_files: lines matching a regex, in files below a path, optionally by glob. */
    fun searchFiles(a: Args, ws: String): ToolExecution {
        val pattern = a.str("pattern") ?: throw ArgError("pattern", "required")
        val regex = try { Regex(pattern) } catch (e: Exception) { throw ArgError("pattern", "not a valid regular expression: ${e.message}") }
        val path = normalized(a.str("path") ?: SandboxPaths.WORKSPACE)
        val glob = a.str("glob")?.let { g ->
            runCatching { FileSystems.getDefault().getPathMatcher("glob:$g") }.getOrElse { throw ArgError("glob", "not a valid glob") }
        }
        val root = port.hostPath(ws, path, true)
            ?: throw SandboxError("path_outside_workspace", "$path leads outside the sandbox.", true)
        if (!root.exists()) throw SandboxError("file_not_found", "$path does not exist.", true)
        val deadline = System.nanoTime() + searchLimits.timeMs * 1_000_000
        val matches = mutableListOf<Triple<String, Int, String>>()
        var files = 0
        var bytes = 0L
        var truncated = false
        val base = root.toPath()
        try {
            Files.walk(base).use { stream ->
                for (p in stream.iterator()) {
                    if (!Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) continue
                    val rel = base.relativize(p)
                    if (glob != null && !glob.matches(rel) && !glob.matches(p.fileName)) continue
                    if (++files > searchLimits.maxFiles || bytes > searchLimits.maxBytes) { truncated = true; break }
                    bytes += Files.size(p)
                    val shown = guestPath(path, root, p)
                    val lines = runCatching { Files.readAllLines(p) }.getOrNull() ?: continue
                    lines.forEachIndexed { i, line ->
                        if (matches.size < MAX_MATCHES && regex.containsMatchIn(Deadlined(line, deadline))) {
                            matches += Triple(shown, i + 1, line.take(MAX_LINE))
                        }
                    }
                    if (matches.size >= MAX_MATCHES) { truncated = true; break }
                }
            }
        } catch (_: SearchTimeout) {
            truncated = true
        }
        return ok {
            putJsonArray("matches") {
                for ((f, l, t) in matches) addJsonObject { put("file", f); put("line", l); put("text", t) }
            }
            put("count", matches.size)
            if (truncated) put("truncated", true)
        }
    }

    /** share_file: export a workspace file to the user's downloads. */
    suspend fun shareFile(a: Args, ws: String): ToolExecution {
        val (file, name) = withContext(Dispatchers.IO) {
            ShareRules.check(port, ws, a.str("path") ?: throw ArgError("path", "required"), a.str("name"))
        }
        val saved = port.share(file, name)
        return ok {
            put("path", a.str("path"))
            put("savedAs", saved)
            put("size", file.length())
        }
    }

    private fun normalized(p: String?): String =
        SandboxPaths.normalize(p ?: throw ArgError("path", "required")) ?: throw ArgError("path", "not a valid sandbox path")

    /** [cwd] as a path relative to /workspace. */
    private fun cwd(c: String?): String {
        if (c == null) return ""
        val p = SandboxPaths.normalize(c)?.takeIf(SandboxPaths::isWritable)
            ?: throw ArgError("cwd", "must be inside /workspace")
        return SandboxPaths.relative(p)
    }

    private fun guestPath(path: String, root: File, p: Path): String {
        val rel = root.toPath().relativize(p).toString()
        return if (rel.isEmpty()) path else "${path.trimEnd('/')}/$rel"
    }

    companion object {
        const val DEFAULT_TIMEOUT_SEC = 60
        const val MAX_COMMAND = 100_000
        const val DEFAULT_READ = 65_536
        const val MAX_READ = 262_144
        const val MAX_WRITE = 1 shl 20
        const val MAX_MATCHES = 200
        const val MAX_LINE = 500
        private const val SKILLS = "/opt/hana/skills"
    }
}
