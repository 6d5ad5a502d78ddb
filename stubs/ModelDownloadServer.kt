// Stand-in for the on-device model's download hosts (the model hub API and its mirrors), which
// are never called here. It serves the files found in a folder, on 127.0.0.1 only:
//   GET /<source>/<file>  -> the bytes of <root>/<file>; honours "Range: bytes=N-" (206 with
//                            Content-Range, or 416 past the end). <source> is any name, so one
//                            server can play several hosts in a fallback list.
//   a source named in `down` answers 503, like a host that is out of service.
// chunkDelayMs slows the body down, block by block, like a slow network.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class ModelDownloadServer(
    private val root: File,
    private val chunkDelayMs: Long = 0L,
    private val down: Set<String> = emptySet(),
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** "METHOD path [range]" of every request, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    val port: Int get() = server.address.port

    /** The address of [file] as served by [source]. */
    fun url(source: String, file: String): String = "http://127.0.0.1:$port/$source/$file"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            try {
                val path = ex.requestURI.path.removePrefix("/")
                val range = ex.requestHeaders.getFirst("Range")
                requests += listOfNotNull(ex.requestMethod, "/$path", range).joinToString(" ")
                val source = path.substringBefore('/')
                val name = path.substringAfter('/', "")
                when {
                    source in down -> send(ex, 503, "source unavailable".toByteArray())
                    name.isEmpty() || name.contains("..") || !File(root, name).isFile ->
                        send(ex, 404, "not found".toByteArray())
                    else -> file(ex, File(root, name), range)
                }
            } catch (e: Exception) {
                runCatching { send(ex, 500, (e.message ?: "error").toByteArray()) }
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    private fun file(ex: HttpExchange, file: File, range: String?) =
        serveFile(ex, file, range, "application/octet-stream", chunkDelayMs)

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) = sendBytes(ex, code, body)

    override fun close() {
        server.stop(0)
        (server.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }
}
