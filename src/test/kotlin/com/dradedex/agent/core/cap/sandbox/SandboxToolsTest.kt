package com.dradedex.agent.core.cap.sandbox

import com.dradedex.agent.cap.sandbox.InstallStep
import com.dradedex.agent.cap.sandbox.SandboxFixture

import com.dradedex.agent.core.tool.Args
import com.dradedex.agent.core.tool.ToolDef
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.bool
import com.dradedex.agent.core.tool.int
import com.dradedex.agent.core.tool.str
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.add
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SandboxToolsTest {
    private val f = SandboxFixture().apply {
        state.markStep(InstallStep.Done, "v1")
        state.cleared()
    }
    private val commands = mutableListOf<String>()
    private val tools = SandboxTools(f.sandbox, { "chat-1" }, false, onCommand = { commands += it })

    private fun def(vararg keys: String) = ToolDef("t", "", keys.associateWith {
        when (it) { "timeoutSec", "offset", "limit" -> int(it); "append", "network" -> bool(it); else -> str(it) }
    })
    private fun args(vararg kv: Pair<String, Any>) = Args(def("command", "timeoutSec", "network", "cwd", "path", "content",
        "append", "offset", "limit", "pattern", "glob", "name", "skill", "script", "args"), buildJsonObject {
        for ((k, v) in kv) when (v) {
            is String -> put(k, v); is Int -> put(k, v); is Boolean -> put(k, v)
            is List<*> -> putJsonArray(k) { v.forEach { add(it as String) } }
        }
    })
    private fun ToolExecution.s(k: String) = (content[k] as JsonPrimitive).content

    @Test
    fun theToolsWorkInTheConversationWorkspace() = runBlocking {
        val w = tools.run { ws, _ -> writeFile(args("path" to "notes/a.txt", "content" to "alpha\nbeta\n"), ws) }
        assertEquals("/workspace/notes/a.txt", w.s("path"))
        val r = tools.run { ws, _ -> readFile(args("path" to "/workspace/notes/a.txt", "offset" to 6), ws) }
        assertEquals("beta\n", r.s("content"))

        val c = tools.run { ws, _ -> runCommand(args("command" to "cat /workspace/notes/a.txt | wc -l; echo made > out.txt", "cwd" to "notes"), ws) }
        assertEquals("true", c.s("ok"))
        assertEquals("2", c.s("output").trim())
        assertEquals(listOf("cat /workspace/notes/a.txt | wc -l; echo made > out.txt"), commands)
        assertEquals("made\n", File(f.dirs.workspace("chat-1"), "notes/out.txt").readText())

        val s = tools.run { ws, _ -> searchFiles(args("pattern" to "^be", "glob" to "*.txt"), ws) }
        val m = (s.content["matches"] as JsonArray).single() as JsonObject
        assertEquals("/workspace/notes/a.txt", (m["file"] as JsonPrimitive).content)
        assertEquals("2", (m["line"] as JsonPrimitive).content)

        val sh = tools.run { t, ws, _ -> t.shareFile(args("path" to "notes/out.txt", "name" to "result.txt"), ws) }
        assertEquals("result.txt", sh.s("savedAs"))
        assertEquals("made\n", File(f.downloads, "result.txt").readText())

        File(f.dirs.skills, "greet/scripts").mkdirs()
        File(f.dirs.skills, "greet/scripts/hello.sh").writeText("echo hello \"\$1\"\n")
        val b = tools.run { ws, _ -> runScript(args("skill" to "greet", "script" to "hello.sh", "args" to listOf("you")), ws) }
        assertEquals("hello you", b.s("output").trim())
    }

    @Test
    fun commandsStopAtTheirTimeAndStayOfflineUnlessAllowed() = runBlocking {
        val t = tools.run { ws, _ -> runCommand(args("command" to "sleep 30", "timeoutSec" to 1), ws) }
        assertEquals("false", t.s("ok"))
        assertEquals("true", t.s("timedOut"))

        val n = tools.run { ws, _ -> runCommand(args("command" to "true", "network" to true), ws) }
        assertEquals("network_off", n.s("error"))
        f.state.networkAllowed = true
        val on = tools.run { ws, _ -> runCommand(args("command" to "true", "network" to true), ws) }
        assertEquals("true", on.s("network"))
    }

    @Test
    fun pathsOutsideTheWorkspaceAreRefused() = runBlocking {
        val w = tools.run { ws, _ -> writeFile(args("path" to "/etc/passwd", "content" to "x"), ws) }
        assertEquals("path_outside_workspace", w.s("error"))
        File(f.dirs.workspace("chat-1"), "link").also { it.parentFile!!.mkdirs() }.toPath()
            .let { java.nio.file.Files.createSymbolicLink(it, f.base.toPath()) }
        val r = tools.run { ws, _ -> readFile(args("path" to "link/tmp"), ws) }
        assertEquals("path_outside_workspace", r.s("error"))
        val sh = tools.run { tt, ws, _ -> tt.shareFile(args("path" to "../x.apk"), ws) }
        assertEquals("path_outside_workspace", sh.s("error"))
        File(f.dirs.workspace("chat-1"), "app.APK").writeText("pk")
        assertEquals("share_refused_type", tools.run { tt, ws, _ -> tt.shareFile(args("path" to "app.APK"), ws) }.s("error"))
    }

    @Test
    fun aSandboxNotReadyRefusesAfterPreparing() = runBlocking {
        f.state.markBroken("disk")
        var preparing = 0
        val t = SandboxTools(f.sandbox, { "c" }, false, onPreparing = { preparing++ })
        val r = t.run { ws, _ -> readFile(args("path" to "a"), ws) }
        assertEquals("sandbox_not_ready", r.s("error"))
        assertEquals(1, preparing)
        assertTrue(f.state.status.value is SandboxStatus.Broken)
    }
}
