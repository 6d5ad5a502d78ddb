// Stand-in for Android WebView's devtools socket (`webview_devtools_remote_<pid>`, opened for the
// app through the shell helper). Debian's headless Chromium is the real devtools peer here: this
// starts it on loopback with a fresh profile and, for each socket the app asks to open, connects to
// Chromium's devtools port and hands the app that connection as a ParcelFileDescriptor, so the
// app's own HTTP and WebSocket code does the whole protocol work against real pages.
package stubs

import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileDescriptor
import java.net.InetSocketAddress
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class ChromiumDevtools : AutoCloseable {
    private val profile: File = Files.createTempDirectory("chromium-profile").toFile()
    private val process: Process
    private val channels = CopyOnWriteArrayList<SocketChannel>()

    /** Chromium's devtools port on 127.0.0.1. */
    val port: Int

    /** Socket names the app asked for, in order. */
    val opened: MutableList<String> = CopyOnWriteArrayList()

    init {
        val binary = listOf("/usr/bin/chromium", "/usr/bin/chromium-browser").firstOrNull { File(it).canExecute() }
            ?: error("Chromium is not installed (apt-get install -y chromium)")
        process = ProcessBuilder(
            binary, "--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
            "--disable-component-update", "--disable-sync", "--no-first-run", "--disable-dev-shm-usage",
            "--user-data-dir=${profile.absolutePath}", "--remote-debugging-address=127.0.0.1",
            "--remote-debugging-port=0", "about:blank",
        ).redirectErrorStream(true).redirectOutput(File(profile, "chromium.log")).start()
        val portFile = File(profile, "DevToolsActivePort")
        val until = System.currentTimeMillis() + 30_000
        while (!portFile.isFile || portFile.readLines().isEmpty()) {
            check(process.isAlive) { "Chromium stopped: " + File(profile, "chromium.log").readText().takeLast(2000) }
            check(System.currentTimeMillis() < until) { "Chromium gave no devtools port" }
            Thread.sleep(50)
        }
        port = portFile.readLines().first().trim().toInt()
    }

    /** The shell helper's open: a fresh connection to the devtools peer for socket [name]. */
    fun open(name: String): ParcelFileDescriptor? {
        opened += name
        val channel = SocketChannel.open(InetSocketAddress("127.0.0.1", port))
        channels += channel
        return ChannelFd(fdOf(channel), channel)
    }

    /** The connection as a descriptor; closing it closes the channel (Robolectric's close can't). */
    private class ChannelFd(fd: FileDescriptor, private val channel: SocketChannel) : ParcelFileDescriptor(fd) {
        override fun close() = channel.close()
    }

    /** The channel's own descriptor (the JDK keeps it in a private field). */
    private fun fdOf(channel: SocketChannel): FileDescriptor {
        val unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = unsafeField.get(null)
        val fdField = Class.forName("sun.nio.ch.SocketChannelImpl").getDeclaredField("fd")
        val offset = unsafe.javaClass.getMethod("objectFieldOffset", java.lang.reflect.Field::class.java)
            .invoke(unsafe, fdField) as Long
        return unsafe.javaClass.getMethod("getObject", Any::class.java, Long::class.javaPrimitiveType)
            .invoke(unsafe, channel, offset) as FileDescriptor
    }

    override fun close() {
        channels.forEach { runCatching { it.close() } }
        process.destroy()
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor(5, TimeUnit.SECONDS)
        profile.deleteRecursively()
    }
}
