package com.dradedex.agent.mcp

import android.util.Log
import com.dradedex.agent.core.remote.HttpRequest
import com.dradedex.agent.core.remote.HttpResponse
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A small HTTP/1.1 server for the MCP endpoint: reads one request per connection (with a
 * Content-Length body), answers it through [handler] and closes the connection.
 */
internal class LocalHttpServer(
    val bind: InetAddress,
    requestedPort: Int,
    private val handler: (HttpRequest) -> HttpResponse,
) : AutoCloseable {
    private val socket = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(bind, requestedPort))
    }
    private val workers: ExecutorService = Executors.newCachedThreadPool()

    val port: Int get() = socket.localPort

    fun start() {
        Thread({
            while (!socket.isClosed) {
                val client = try {
                    socket.accept()
                } catch (_: SocketException) {
                    break
                }
                workers.execute { serve(client) }
            }
        }, "hana-mcp-http").apply { isDaemon = true }.start()
    }

    private fun serve(client: Socket) {
        client.use { s ->
            try {
                s.soTimeout = READ_TIMEOUT_MS
                val input = BufferedInputStream(s.getInputStream())
                val requestLine = readLine(input) ?: return
                val parts = requestLine.split(' ')
                if (parts.size < 3) {
                    write(s, HttpResponse.empty(400))
                    return
                }
                val headers = LinkedHashMap<String, String>()
                while (true) {
                    val line = readLine(input) ?: return
                    if (line.isEmpty()) break
                    val colon = line.indexOf(':')
                    if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
                }
                val length = headers["content-length"]?.toIntOrNull() ?: 0
                if (length < 0 || length > MAX_BODY) {
                    write(s, HttpResponse.empty(413))
                    return
                }
                val body = input.readNBytes(length)
                val response = handler(HttpRequest(parts[0], parts[1], headers, body, s.inetAddress))
                write(s, response)
            } catch (e: Exception) {
                Log.w("HanaMcp", "MCP request failed", e)
            }
        }
    }

    private fun readLine(input: InputStream): String? {
        val out = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1) return if (out.size() == 0) null else out.toString(Charsets.ISO_8859_1.name())
            if (b == '\n'.code) break
            if (b != '\r'.code) out.write(b)
        }
        return out.toString(Charsets.ISO_8859_1.name())
    }

    private fun write(s: Socket, response: HttpResponse) {
        val head = StringBuilder("HTTP/1.1 ${response.status} ${reason(response.status)}\r\n")
        response.contentType?.let { head.append("Content-Type: $it\r\n") }
        response.headers.forEach { (k, v) -> head.append("$k: $v\r\n") }
        head.append("Content-Length: ${response.body.size}\r\nConnection: close\r\n\r\n")
        s.getOutputStream().apply {
            write(head.toString().toByteArray(Charsets.ISO_8859_1))
            write(response.body)
            flush()
        }
    }

    private fun reason(status: Int): String = when (status) {
        200 -> "OK"
        202 -> "Accepted"
        400 -> "Bad Request"
        401 -> "Unauthorized"
        404 -> "Not Found"
        405 -> "Method Not Allowed"
        406 -> "Not Acceptable"
        413 -> "Payload Too Large"
        415 -> "Unsupported Media Type"
        else -> "Status"
    }

    override fun close() {
        runCatching { socket.close() }
        workers.shutdownNow()
    }

    private companion object {
        const val READ_TIMEOUT_MS = 30_000
        const val MAX_BODY = 4 * 1024 * 1024
    }
}
