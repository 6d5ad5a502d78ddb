// Stand-in for the sandbox's native runner (libhanarun with proot on the bundled rootfs), which
// can't be had here. It takes the runner's own argv (see cap/sandbox/ProcRunner.argv):
//   --self-test                                  -> prints "hanarun ok"
//   --timeout N --net on|off -- <proot> ... -b <ws>:/workspace ... -w <cwd> <command...>
// and runs the command on this machine inside the host folder bound to /workspace (guest paths
// of the `-b host:guest` binds in the command or cwd are mapped to their host folders), stopping it after N seconds
// with exit code 124. The network switch is not enforced here. `HanaRun.install` writes an
// executable libhanarun.so launcher for it into a lib folder.
package stubs

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

object HanaRun {
    @JvmStatic
    fun main(args: Array<String>) {
        if (args.firstOrNull() == "--self-test") {
            println("hanarun ok")
            return
        }
        var timeout = 60L
        var i = 0
        while (i < args.size && args[i] != "--") {
            if (args[i] == "--timeout") timeout = args[i + 1].toLong()
            i += 2
        }
        // After "--": the proot binary and its options up to the command.
        i += 2
        val binds = mutableListOf<Pair<String, String>>()
        var cwd = "/workspace"
        while (i < args.size) {
            when (args[i]) {
                "--kill-on-exit", "--link2symlink", "-0" -> i++
                "-r" -> i += 2
                "-b" -> {
                    val bind = args[i + 1]
                    if (':' in bind) binds += bind.substringAfterLast(':') to bind.substringBeforeLast(':')
                    i += 2
                }
                "-w" -> { cwd = args[i + 1]; i += 2 }
                else -> break
            }
        }
        check(binds.any { it.first == "/workspace" }) { "no /workspace bind" }
        val longestFirst = binds.sortedByDescending { it.first.length }
        fun host(s: String): String {
            for ((guest, hostPath) in longestFirst) if (guest in s) return s.replace(guest, hostPath)
            return s
        }
        val command = args.drop(i).map(::host)
        val proc = ProcessBuilder(command)
            .directory(File(host(cwd)))
            .redirectErrorStream(true)
            .start()
        proc.outputStream.close()
        val pump = Thread { proc.inputStream.copyTo(System.out); System.out.flush() }.apply { start() }
        if (!proc.waitFor(timeout, TimeUnit.SECONDS)) {
            proc.descendants().forEach { it.destroyForcibly() }
            proc.destroyForcibly()
            pump.join(1000)
            exitProcess(124)
        }
        pump.join()
        exitProcess(proc.exitValue())
    }

    /** Writes `libhanarun.so` into [libDir]: a launcher that runs this stand-in on this JVM's class path. */
    fun install(libDir: File): File {
        libDir.mkdirs()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val cp = System.getProperty("java.class.path")
        return File(libDir, "libhanarun.so").apply {
            writeText("#!/bin/sh\nexec '$java' -Xshare:auto -XX:TieredStopAtLevel=1 -cp '$cp' stubs.HanaRun \"\$@\"\n")
            setExecutable(true)
        }
    }
}
