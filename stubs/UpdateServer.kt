// Stand-in for the app's update server (the version answer and the APK downloads), which can't
// be had here. It serves the releases found under a folder, <root>/<version>/<abi>.apk with an
// optional notes.txt, on 127.0.0.1 only:
//   GET /latest.json             -> the newest version folder: version, notes and each APK's abi,
//                                   size, SHA-256 and (relative) url, computed from the files
//   GET /apk/<version>/<file>    -> the APK's bytes; honours "Range: bytes=N-" (206, or 416 past the end)
// chunkDelayMs slows the body down, block by block, like a slow network.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class UpdateServer(private val root: File, private val chunkDelayMs: Long = 0L) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** "METHOD path [range]" of every request, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    val port: Int get() = server.address.port

    /** The version answer's address, the value for the app's update-server setting. */
    val latestUrl: String get() = "http://127.0.0.1:$port/latest.json"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            try {
                val path = ex.requestURI.path
                val range = ex.requestHeaders.getFirst("Range")
                requests += listOfNotNull(ex.requestMethod, path, range).joinToString(" ")
                when {
                    path == "/latest.json" -> latest(ex)
                    path.startsWith("/apk/") -> apk(ex, path.removePrefix("/apk/"), range)
                    else -> send(ex, 404, "not found".toByteArray())
                }
            } catch (e: Exception) {
                runCatching { send(ex, 500, (e.message ?: "error").toByteArray()) }
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    private fun latest(ex: HttpExchange) {
        val newest = root.listFiles { f -> f.isDirectory }.orEmpty()
            .maxWithOrNull { a, b -> compare(a.name, b.name) }
            ?: return send(ex, 404, "no release".toByteArray())
        val apks = newest.listFiles { f -> f.name.endsWith(".apk") }.orEmpty().sortedBy { it.name }.joinToString(",") { f ->
            """{"abi":"${f.name.removeSuffix(".apk")}","url":"apk/${newest.name}/${f.name}","size":${f.length()},"sha256":"${sha256(f)}"}"""
        }
        val notes = File(newest, "notes.txt").takeIf { it.isFile }?.readText().orEmpty()
        val body = """{"version":"${newest.name}","notes":${quote(notes)},"apks":[$apks]}"""
        ex.responseHeaders.add("Content-Type", "application/json")
        send(ex, 200, body.toByteArray())
    }

    private fun apk(ex: HttpExchange, rel: String, range: String?) {
        val file = File(root, rel)
        if (rel.contains("..") || !file.isFile) return send(ex, 404, "no such apk".toByteArray())
        serveFile(ex, file, range, "application/vnd.android.package-archive", chunkDelayMs)
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) = sendBytes(ex, code, body)

    private fun compare(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    private fun quote(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""

    private fun sha256(f: File) = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    override fun close() {
        server.stop(0)
        (server.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }
}
