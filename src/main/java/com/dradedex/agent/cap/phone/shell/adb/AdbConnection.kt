package com.dradedex.agent.cap.phone.shell.adb

import java.io.Closeable
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPair
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import javax.crypto.Cipher

/**
 * A client of the phone's adbd over TCP, speaking the ADB wire protocol: the CNXN handshake with
 * RSA AUTH under the app's key, then `shell:` streams. [onAuthPrompt] is called when the phone asks
 * the user to allow this key.
 */
class AdbConnection private constructor(
    private val socket: Socket,
    private val input: DataInputStream,
    private val output: OutputStream,
) : Closeable {
    private var nextLocal = 1

    /** One frame of the protocol. */
    class Message(val command: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    /**
     * Opens `shell:[command]` and writes [stdin]; returns the open stream, which stays up for as
     * long as the command runs.
     */
    fun shell(command: String, stdin: ByteArray?): Stream {
        val local = nextLocal++
        write(A_OPEN, local, 0, "shell:$command\u0000".toByteArray())
        var m = read()
        while (m.command != A_OKAY && m.command != A_CLSE) m = read()
        if (m.command == A_CLSE) throw java.io.IOException("shell refused")
        val stream = Stream(local, m.arg0)
        if (stdin != null) stream.write(stdin)
        return stream
    }

    /** One open stream on the connection. */
    inner class Stream(private val local: Int, private val remote: Int) {
        fun write(bytes: ByteArray) {
            write(A_WRTE, local, remote, bytes)
            // Each write is acknowledged before the next.
            var m = read()
            while (m.command == A_WRTE) {
                write(A_OKAY, local, remote, ByteArray(0))
                m = read()
            }
            if (m.command == A_CLSE) throw java.io.IOException("stream closed")
        }

        /** Output until the stream closes. */
        fun readAll(): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            while (true) {
                val m = read()
                when (m.command) {
                    A_WRTE -> {
                        out.write(m.data)
                        write(A_OKAY, local, remote, ByteArray(0))
                    }
                    A_CLSE -> return out.toByteArray()
                }
            }
        }
    }

    private fun write(command: Int, arg0: Int, arg1: Int, data: ByteArray) = synchronized(output) {
        writeMessage(output, Message(command, arg0, arg1, data))
    }

    private fun read(): Message = readMessage(input)

    override fun close() {
        runCatching { socket.close() }
    }

    companion object {
        const val A_CNXN = 0x4e584e43
        const val A_AUTH = 0x48545541
        const val A_OPEN = 0x4e45504f
        const val A_OKAY = 0x59414b4f
        const val A_CLSE = 0x45534c43
        const val A_WRTE = 0x45545257
        const val AUTH_TOKEN = 1
        const val AUTH_SIGNATURE = 2
        const val AUTH_RSAPUBLICKEY = 3
        const val VERSION = 0x01000001
        const val MAX_DATA = 256 * 1024

        /** The DER DigestInfo prefix of SHA-1: adbd checks the token as a SHA-1 digest. */
        private val SHA1_PREFIX = byteArrayOf(
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14,
        )

        /** Connects and authenticates with [key]; [name] labels the key on the phone. */
        fun connect(
            address: InetSocketAddress,
            key: KeyPair,
            name: String,
            timeoutMs: Int,
            onAuthPrompt: () -> Unit = {},
        ): AdbConnection {
            val socket = Socket()
            socket.connect(address, timeoutMs)
            socket.tcpNoDelay = true
            val input = DataInputStream(socket.getInputStream())
            val output = socket.getOutputStream()
            try {
                writeMessage(output, Message(A_CNXN, VERSION, MAX_DATA, "host::\u0000".toByteArray()))
                var signed = false
                while (true) {
                    val m = readMessage(input)
                    when {
                        m.command == A_CNXN -> return AdbConnection(socket, input, output)
                        m.command == A_AUTH && m.arg0 == AUTH_TOKEN && !signed -> {
                            signed = true
                            writeMessage(output, Message(A_AUTH, AUTH_SIGNATURE, 0, sign(key, m.data)))
                        }
                        m.command == A_AUTH && m.arg0 == AUTH_TOKEN -> {
                            // The key is not known yet: offer it; the phone asks the user.
                            onAuthPrompt()
                            val pub = publicKeyLine(key.public as RSAPublicKey, name)
                            writeMessage(output, Message(A_AUTH, AUTH_RSAPUBLICKEY, 0, pub))
                            socket.soTimeout = 0
                        }
                        else -> throw java.io.IOException("unexpected ${Integer.toHexString(m.command)}")
                    }
                }
            } catch (e: Exception) {
                socket.close()
                throw e
            }
        }

        fun sign(key: KeyPair, token: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, key.private)
            return cipher.doFinal(SHA1_PREFIX + token)
        }

        /** The key in adbd's form: base64 of its RSA struct, a space, the name, NUL. */
        fun publicKeyLine(key: RSAPublicKey, name: String): ByteArray =
            (Base64.getEncoder().encodeToString(publicKeyStruct(key)) + " $name\u0000").toByteArray()

        /** android_pubkey_encode: word count, -1/n[0] mod 2^32, n and R^2 mod n little-endian, e. */
        fun publicKeyStruct(key: RSAPublicKey): ByteArray {
            val words = 64
            val n = key.modulus
            val r32 = BigInteger.ONE.shiftLeft(32)
            val n0inv = n.mod(r32).modInverse(r32).negate().mod(r32)
            val rr = BigInteger.ONE.shiftLeft(words * 32 * 2).mod(n)
            val buf = ByteBuffer.allocate(4 + 4 + words * 4 * 2 + 4).order(ByteOrder.LITTLE_ENDIAN)
            buf.putInt(words)
            buf.putInt(n0inv.toInt())
            putLittle(buf, n, words * 4)
            putLittle(buf, rr, words * 4)
            buf.putInt(key.publicExponent.toInt())
            return buf.array()
        }

        private fun putLittle(buf: ByteBuffer, v: BigInteger, size: Int) {
            val be = v.toByteArray()
            for (i in 0 until size) buf.put(if (i < be.size) be[be.size - 1 - i] else 0)
        }

        fun writeMessage(out: OutputStream, m: Message) {
            val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            header.putInt(m.command).putInt(m.arg0).putInt(m.arg1).putInt(m.data.size)
                .putInt(m.data.sumOf { it.toInt() and 0xFF }).putInt(m.command.inv())
            out.write(header.array())
            out.write(m.data)
            out.flush()
        }

        fun readMessage(input: InputStream): Message {
            val d = input as? DataInputStream ?: DataInputStream(input)
            val header = ByteArray(24).also { d.readFully(it) }
            val b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val command = b.int
            val arg0 = b.int
            val arg1 = b.int
            val len = b.int
            b.int
            val magic = b.int
            if (magic != command.inv() || len !in 0..MAX_DATA * 4) throw java.io.IOException("bad adb header")
            val data = ByteArray(len).also { d.readFully(it) }
            return Message(command, arg0, arg1, data)
        }
    }
}
