// Stand-in for the phone's own shell commands as the shell helper runs them (`input`, `am`,
// `cmd appops`, `pm`): it keeps the device state those commands read and change (tasks per
// display, per-user app-op modes, other users and their packages), records every injected input
// event, and answers in the commands' own output format.
package stubs

import com.dradedex.agent.cap.phone.shell.ShellHelper.ShellResult
import java.util.concurrent.CopyOnWriteArrayList

class DeviceCommandsStandIn {
    val inputs = CopyOnWriteArrayList<List<String>>()
    /** Tasks per display: (taskId, package), bottom first. */
    val tasks = mutableMapOf<Int, MutableList<Pair<Int, String>>>()
    /** Installed packages per user; user 0 is the main user. */
    val packages = mutableMapOf(0 to mutableListOf<String>())
    private val appops = mutableMapOf<String, String>()
    private var nextTask = 300

    fun run(cmd: List<String>): ShellResult = synchronized(this) {
        when (cmd.firstOrNull()) {
            "input" -> input(cmd.drop(1))
            "am" -> am(cmd.drop(1))
            "cmd" -> if (cmd.getOrNull(1) == "appops") appops(cmd.drop(2)) else ShellResult(255, "cmd: unknown service")
            "pm" -> pm(cmd.drop(1))
            else -> ShellResult(127, "/system/bin/sh: ${cmd.firstOrNull()}: inaccessible or not found")
        }
    }

    private fun input(args: List<String>): ShellResult {
        if (args.size < 3 || args[0] != "-d" || args[1].toIntOrNull() == null) return ShellResult(1, "Usage: input [-d DISPLAY] ...")
        val rest = args.drop(2)
        val ok = when (rest[0]) {
            "tap" -> rest.size == 3
            "swipe" -> rest.size in 5..6
            "keyevent" -> rest.size == 2
            else -> false
        }
        if (!ok) return ShellResult(1, "Error: Unknown command: ${rest[0]}")
        inputs += args
        return ShellResult(0, "")
    }

    private fun am(args: List<String>): ShellResult = when (args.firstOrNull()) {
        "start" -> {
            val display = args.getOrNull(args.indexOf("--display") + 1)?.toIntOrNull() ?: 0
            val uri = args.getOrNull(args.indexOf("-d") + 1).takeIf { "-d" in args }
            val pkg = args.getOrNull(args.indexOf("-p") + 1).takeIf { "-p" in args }
                ?: uri?.substringBefore(':')?.let { s -> packages[0].orEmpty().firstOrNull { it.endsWith(".$s") } }
            if (pkg == null || pkg !in packages[0].orEmpty()) {
                ShellResult(0, "Starting: Intent { act=android.intent.action.VIEW }\nError: Activity not started, unable to resolve Intent")
            } else {
                tasks.getOrPut(display) { mutableListOf() } += nextTask++ to pkg
                ShellResult(0, "Starting: Intent { act=android.intent.action.VIEW pkg=$pkg }")
            }
        }
        "stack" -> ShellResult(0, buildString {
            for ((display, list) in tasks.toSortedMap()) {
                appendLine("RootTask id=${display + 1} bounds=[0,0][1080,2400] displayId=$display userId=0")
                for ((id, pkg) in list.reversed()) appendLine("  taskId=$id: $pkg/.Main bounds=[0,0][1080,2400] userId=0 visible=true")
            }
        })
        "force-stop" -> {
            tasks.values.forEach { l -> l.removeAll { it.second == args.getOrNull(1) } }
            ShellResult(0, "")
        }
        else -> ShellResult(1, "Error: unknown command '${args.firstOrNull()}'")
    }

    private fun appops(args: List<String>): ShellResult {
        val user = args.getOrNull(args.indexOf("--user") + 1) ?: "0"
        val rest = args.filterIndexed { i, _ -> i != args.indexOf("--user") && i != args.indexOf("--user") + 1 }
        val pkg = rest.getOrNull(1) ?: return ShellResult(1, "Error: no package")
        return when (rest[0]) {
            "get" -> ShellResult(0, appops["$user/$pkg"]?.let { "PLAY_AUDIO: $it; time=+1m ago" } ?: "No operations.")
            "set" -> {
                val mode = rest.getOrNull(3)
                if (mode !in setOf("allow", "ignore", "default")) ShellResult(255, "Error: Mode $mode is not valid")
                else { appops["$user/$pkg"] = mode!!; ShellResult(0, "") }
            }
            else -> ShellResult(1, "Unknown command: ${rest[0]}")
        }
    }

    private fun pm(args: List<String>): ShellResult = when (args.take(2)) {
        listOf("list", "users") -> ShellResult(0, "Users:\n" + packages.keys.sorted().joinToString("\n") {
            "\tUserInfo{$it:${if (it == 0) "Owner" else "Clone"}:c13} running"
        })
        listOf("list", "packages") -> {
            val user = args.getOrNull(args.indexOf("--user") + 1)?.toIntOrNull() ?: 0
            ShellResult(0, packages[user].orEmpty().joinToString("\n") { "package:$it" })
        }
        else -> ShellResult(1, "Error: unknown pm command")
    }
}
