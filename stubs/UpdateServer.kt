// Stand-in for the app's update server (the version answer), which can't be had here. It answers
// for the releases found under a folder, <root>/<version>/<abi>.apk with an optional notes.txt,
// on 127.0.0.1 only:
//   GET /latest.json             -> the newest version folder: version, notes and each APK's abi,
//                                   size, SHA-256 and (relative) url, computed from the files
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class UpdateServer(private val root: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** "METHOD path" of every request, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    val port: Int get() = server.address.port

    /** The version answer's address, the value for the app's update-server setting. */
    val latestUrl: String get() = "http://127.0.0.1:$port/latest.json"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            try {
                val path = ex.requestURI.path
                requests += "${ex.requestMethod} $path"
                if (path == "/latest.json") latest(ex) else send(ex, 404, "not found".toByteArray())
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
