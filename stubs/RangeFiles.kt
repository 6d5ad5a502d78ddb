// Shared by the file-serving stand-ins: serveFile serves a file the way a download host does
// (ModelDownloadServer), whole or from "Range: bytes=N-" (206, or 416 past the end), optionally
// slowed block by block like a slow network; sendBytes answers a whole body (ModelDownloadServer,
// UpdateServer).
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File

internal fun serveFile(ex: HttpExchange, file: File, range: String?, contentType: String, chunkDelayMs: Long) {
    val size = file.length()
    val from = range?.let { Regex("""bytes=(\d+)-""").find(it)?.groupValues?.get(1)?.toLong() }
    if (from != null && from >= size) {
        ex.responseHeaders.add("Content-Range", "bytes */$size")
        return sendBytes(ex, 416, ByteArray(0))
    }
    val start = from ?: 0L
    ex.responseHeaders.add("Content-Type", contentType)
    if (from != null) ex.responseHeaders.add("Content-Range", "bytes $start-${size - 1}/$size")
    ex.sendResponseHeaders(if (from != null) 206 else 200, size - start)
    file.inputStream().use { input ->
        input.skip(start)
        val out = ex.responseBody
        val buffer = ByteArray(8 * 1024)
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            out.write(buffer, 0, n)
            out.flush()
            if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs)
        }
    }
}

internal fun sendBytes(ex: HttpExchange, code: Int, body: ByteArray) {
    ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) ex.responseBody.write(body)
}
