// Stand-in for the phone's adbd behind Wireless debugging: a TCP server on 127.0.0.1 speaking the
// ADB wire protocol (CNXN, RSA AUTH against its authorized keys, shell streams). A shell command
// that starts the app's helper through app_process is played the way the device runs it: the
// nonce line read from stdin and the helper's arguments go to [onHelperStart]; any other command
// runs with this machine's /bin/sh and its output is sent back. [pairing] opens the device's
// pairing service (TLS 1.3, the code as SPAKE2 password): a client that knows the code gets the
// device's GUID and its key joins the authorized keys; a wrong code is refused.
package stubs

import com.dradedex.agent.cap.phone.shell.adb.AdbConnection
import com.dradedex.agent.cap.phone.shell.adb.AdbConnection.Companion.A_AUTH
import com.dradedex.agent.cap.phone.shell.adb.AdbConnection.Companion.A_CLSE
import com.dradedex.agent.cap.phone.shell.adb.AdbConnection.Companion.A_CNXN
import com.dradedex.agent.cap.phone.shell.adb.AdbConnection.Companion.A_OKAY
import com.dradedex.agent.cap.phone.shell.adb.AdbConnection.Companion.A_OPEN
import com.dradedex.agent.cap.phone.shell.adb.AdbConnection.Companion.A_WRTE
import com.dradedex.agent.cap.phone.shell.adb.AdbPairing
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import kotlin.concurrent.thread

class AdbdStandIn(
    /** Keys the user already allowed. */
    private val authorized: MutableList<RSAPublicKey>,
    /** Called with the helper's arguments (package, uid, pin) and the nonce it read. */
    private val onHelperStart: (List<String>, String) -> Unit,
) : AutoCloseable {
    private val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    val commands = CopyOnWriteArrayList<String>()
    /** Public keys offered for the user's approval (AUTH RSAPUBLICKEY), as sent. */
    val offeredKeys = CopyOnWriteArrayList<String>()

    private val pairingServers = CopyOnWriteArrayList<ServerSocket>()
    /** The device's GUID, which a successful pairing tells the client. */
    val guid = "adb-standin-$port"

    /** Opens the pairing service for [code]; returns its port. */
    fun pairing(code: String): Int {
        val key = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val ps = AdbPairing.tlsContext(key, false).serverSocketFactory
            .createServerSocket(0, 8, InetAddress.getLoopbackAddress()) as SSLServerSocket
        ps.needClientAuth = true
        pairingServers += ps
        thread(isDaemon = true, name = "adbd-pairing") {
            while (!ps.isClosed) {
                val s = runCatching { ps.accept() as SSLSocket }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { pair(s, code) }; runCatching { s.close() } }
            }
        }
        return ps.localPort
    }

    private fun pair(s: SSLSocket, code: String) {
        s.startHandshake()
        val mine = AdbPairing.peerInfo(AdbPairing.DEVICE_GUID, guid.toByteArray())
        // A wrong code leaves the client's peer info sealed: the connection is closed unanswered.
        val info = AdbPairing.exchange(s, false, code, AdbPairing.conscryptExport(s), mine) ?: return
        check(info[0].toInt() == AdbPairing.RSA_PUB_KEY)
        val struct = ByteBuffer.wrap(Base64.getDecoder().decode(String(info, 1, info.size - 1).substringBefore(' ')))
            .order(ByteOrder.LITTLE_ENDIAN)
        val words = struct.getInt(0)
        val modulus = BigInteger(1, ByteArray(words * 4) { struct.get(8 + words * 4 - 1 - it) })
        val exponent = BigInteger.valueOf(struct.getInt(8 + words * 8).toLong())
        authorized += KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(modulus, exponent)) as RSAPublicKey
    }

    init {
        thread(isDaemon = true, name = "adbd-stand-in") {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { serve(s) }; runCatching { s.close() } }
            }
        }
    }

    private fun serve(s: Socket) {
        val input = DataInputStream(s.getInputStream())
        val out = s.getOutputStream()
        fun send(cmd: Int, a0: Int, a1: Int, data: ByteArray = ByteArray(0)) =
            AdbConnection.writeMessage(out, AdbConnection.Message(cmd, a0, a1, data))

        val hello = AdbConnection.readMessage(input)
        check(hello.command == A_CNXN)
        val token = ByteArray(20).also { SecureRandom().nextBytes(it) }
        send(A_AUTH, AdbConnection.AUTH_TOKEN, 0, token)
        while (true) {
            val m = AdbConnection.readMessage(input)
            check(m.command == A_AUTH)
            if (m.arg0 == AdbConnection.AUTH_SIGNATURE && authorized.any { verifies(it, token, m.data) }) break
            if (m.arg0 == AdbConnection.AUTH_RSAPUBLICKEY) {
                offeredKeys += String(m.data).trimEnd('\u0000')
                // The user has not answered the prompt: the connection is dropped.
                return
            }
            send(A_AUTH, AdbConnection.AUTH_TOKEN, 0, token)
        }
        send(A_CNXN, AdbConnection.VERSION, AdbConnection.MAX_DATA, "device::ro.product.name=standin;\u0000".toByteArray())

        var stream = 100
        while (true) {
            val m = runCatching { AdbConnection.readMessage(input) }.getOrNull() ?: return
            if (m.command != A_OPEN) continue
            val local = ++stream
            val remote = m.arg0
            val service = String(m.data).trimEnd('\u0000')
            val command = service.removePrefix("shell:")
            commands += command
            send(A_OKAY, local, remote)
            if ("app_process" in command && command.startsWith("read n;")) {
                // The device's shell runs `read n` first: the helper's nonce is the first stdin line.
                val w = AdbConnection.readMessage(input)
                check(w.command == A_WRTE)
                send(A_OKAY, local, remote)
                val nonce = String(w.data).substringBefore('\n')
                val args = command.substringAfter("com.dradedex.agent.shell.HelperMain ").substringBefore(" >")
                    .split(' ').map { it.trim('\'') }
                onHelperStart(args, nonce)
                // `read _` keeps the stream open; nothing more is written.
            } else {
                val p = ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start()
                val output = p.inputStream.readBytes()
                p.waitFor()
                send(A_WRTE, local, remote, output)
                AdbConnection.readMessage(input) // the client's OKAY
                send(A_CLSE, local, remote)
            }
        }
    }

    private fun verifies(key: RSAPublicKey, token: ByteArray, signature: ByteArray): Boolean = runCatching {
        val c = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        c.init(Cipher.DECRYPT_MODE, key)
        c.doFinal(signature).takeLast(token.size).toByteArray().contentEquals(token)
    }.getOrDefault(false)

    override fun close() {
        server.close()
        pairingServers.forEach { it.close() }
    }
}
