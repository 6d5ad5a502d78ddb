package com.dradedex.agent.cap.phone.shell.adb

import android.net.ssl.SSLSockets
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPair
import java.security.MessageDigest
import java.security.Principal
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509ExtendedTrustManager
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.math.ec.ECPoint
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.conscrypt.Conscrypt

/**
 * Wireless debugging's pairing protocol, both ends: a TLS 1.3 connection (each side showing a
 * self-signed certificate of its key), the pairing code plus the connection's exported keying
 * material as the SPAKE2 password, then each side's peer info (the client's ADB public key, the
 * device's GUID) sealed with AES-128-GCM under a key derived from the SPAKE2 key.
 */
object AdbPairing {
    /** The device could not open the client's peer info: the code was wrong. */
    class WrongCode : IOException("pairing code refused")

    const val CLIENT_NAME = "adb pair client\u0000"
    const val SERVER_NAME = "adb pair server\u0000"
    private const val EXPORT_LABEL = "adb-label\u0000"
    private const val EXPORT_SIZE = 64
    private const val HKDF_INFO = "adb pairing_auth aes-128-gcm key"
    private const val VERSION = 1
    const val SPAKE2_MSG = 0
    const val PEER_INFO = 1
    const val RSA_PUB_KEY = 0
    const val DEVICE_GUID = 1
    /** type byte plus 8191 bytes of data. */
    const val PEER_INFO_SIZE = 8192
    private const val MAX_PAYLOAD = 16384

    /** Pairs the [key] under [name] with the device at [address]; returns the device's GUID. */
    fun pair(address: InetSocketAddress, code: String, key: KeyPair, name: String, timeoutMs: Int): String {
        val (socket, exporter) = tlsSocket(key)
        socket.use { s ->
            s.soTimeout = timeoutMs
            s.connect(address, timeoutMs)
            s.startHandshake()
            val info = exchange(s, true, code, exporter(s), peerInfo(RSA_PUB_KEY, AdbConnection.publicKeyLine(key.public as java.security.interfaces.RSAPublicKey, name)))
                ?: throw WrongCode()
            check(info[0].toInt() == DEVICE_GUID) { "peer info type ${info[0]}" }
            return String(info, 1, info.size - 1).substringBefore('\u0000')
        }
    }

    /**
     * One side's exchange after the TLS handshake: SPAKE2 messages, then sealed peer infos. The
     * client sends its peer info first; the device answers only when it could open it. Returns
     * the peer's info, or null when the code did not match (the peer's info did not open, or the
     * device closed the connection).
     */
    fun exchange(s: Socket, client: Boolean, code: String, exported: ByteArray, mine: ByteArray): ByteArray? {
        val input = DataInputStream(s.getInputStream())
        val out = s.getOutputStream()
        val spake = if (client) Spake2(true, CLIENT_NAME.toByteArray(), SERVER_NAME.toByteArray(), code.toByteArray() + exported)
        else Spake2(false, SERVER_NAME.toByteArray(), CLIENT_NAME.toByteArray(), code.toByteArray() + exported)
        writePacket(out, SPAKE2_MSG, spake.message)
        val theirs = readPacket(input, SPAKE2_MSG) ?: return null
        val cipher = PairingCipher(spake.finish(theirs))
        if (client) writePacket(out, PEER_INFO, cipher.seal(mine))
        val sealed = readPacket(input, PEER_INFO) ?: return null
        val info = cipher.open(sealed) ?: return null
        if (!client) writePacket(out, PEER_INFO, cipher.seal(mine))
        return info
    }

    fun peerInfo(type: Int, data: ByteArray): ByteArray =
        ByteArray(PEER_INFO_SIZE).also { it[0] = type.toByte(); data.copyInto(it, 1, 0, minOf(data.size, PEER_INFO_SIZE - 1)) }

    private fun writePacket(out: OutputStream, type: Int, payload: ByteArray) {
        out.write(ByteBuffer.allocate(6 + payload.size).put(VERSION.toByte()).put(type.toByte()).putInt(payload.size).put(payload).array())
        out.flush()
    }

    /** The next packet's payload, or null when the peer closed the connection. */
    private fun readPacket(input: DataInputStream, type: Int): ByteArray? {
        val header = ByteArray(6)
        try {
            input.readFully(header)
        } catch (e: java.io.EOFException) {
            return null
        } catch (e: javax.net.ssl.SSLException) {
            return null
        }
        val size = ByteBuffer.wrap(header, 2, 4).int
        if (header[0].toInt() != VERSION || header[1].toInt() != type || size !in 1..MAX_PAYLOAD) throw IOException("bad pairing packet")
        return ByteArray(size).also { input.readFully(it) }
    }

    /**
     * A TLS 1.3 socket and its keying-material exporter: the platform's ([SSLSockets]) on the
     * phone; where the platform's TLS is not Conscrypt (the JVM build), Conscrypt's own.
     */
    fun tlsContext(key: KeyPair, platform: Boolean): SSLContext {
        val ctx = if (platform) SSLContext.getInstance("TLSv1.3") else SSLContext.getInstance("TLSv1.3", Conscrypt.newProvider())
        ctx.init(arrayOf(KeyManager(key, selfSigned(key))), arrayOf(AnyPeer), null)
        return ctx
    }

    private fun tlsSocket(key: KeyPair): Pair<SSLSocket, (SSLSocket) -> ByteArray> {
        val platform = tlsContext(key, true).socketFactory.createSocket() as SSLSocket
        if (runCatching { SSLSockets.isSupportedSocket(platform) }.getOrDefault(false)) {
            return platform to { s -> SSLSockets.exportKeyingMaterial(s, EXPORT_LABEL, null, EXPORT_SIZE)!! }
        }
        platform.close()
        return tlsContext(key, false).socketFactory.createSocket() as SSLSocket to ::conscryptExport
    }

    fun conscryptExport(s: SSLSocket): ByteArray = Conscrypt.exportKeyingMaterial(s, EXPORT_LABEL, null, EXPORT_SIZE)

    private fun selfSigned(key: KeyPair): X509Certificate {
        val subject = X500Name("CN=adb")
        val now = System.currentTimeMillis()
        val holder = JcaX509v3CertificateBuilder(subject, BigInteger.ONE, Date(now - 86_400_000L), Date(now + 10 * 365 * 86_400_000L), subject, key.public)
            .build(JcaContentSignerBuilder("SHA256withRSA").build(key.private))
        return JcaX509CertificateConverter().getCertificate(holder)
    }

    private class KeyManager(private val key: KeyPair, private val cert: X509Certificate) : X509ExtendedKeyManager() {
        override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?) = arrayOf(ALIAS)
        override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?) = ALIAS
        override fun chooseEngineClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, engine: SSLEngine?) = ALIAS
        override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?) = arrayOf(ALIAS)
        override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?) = ALIAS
        override fun chooseEngineServerAlias(keyType: String?, issuers: Array<out Principal>?, engine: SSLEngine?) = ALIAS
        override fun getCertificateChain(alias: String?) = arrayOf(cert)
        override fun getPrivateKey(alias: String?): PrivateKey = key.private
        private companion object { const val ALIAS = "adb" }
    }

    /** Either side's certificate is taken as is: the code, through SPAKE2, is what authenticates. */
    private object AnyPeer : X509ExtendedTrustManager() {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) {}
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) {}
        override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
    }

    /** AES-128-GCM under HKDF-SHA256 of the SPAKE2 key; nonces count up from 0 each way. */
    private class PairingCipher(spakeKey: ByteArray) {
        private val key = SecretKeySpec(ByteArray(16).also {
            HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(spakeKey, null, HKDF_INFO.toByteArray())) }.generateBytes(it, 0, 16)
        }, "AES")
        private var sent = 0L
        private var received = 0L

        private fun nonce(n: Long) = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(n).array()

        fun seal(plain: ByteArray): ByteArray =
            Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce(sent++))) }.doFinal(plain)

        fun open(sealed: ByteArray): ByteArray? = runCatching {
            Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, nonce(received++))) }.doFinal(sealed)
        }.getOrNull()
    }
}

/**
 * SPAKE2 over edwards25519 (as BoringSSL's, which adbd uses): the group arithmetic is
 * BouncyCastle's curve25519, carried to and from edwards25519's point encoding by the birational
 * map. Private and password scalars are multiples of the cofactor 8.
 */
class Spake2(
    private val alice: Boolean,
    private val myName: ByteArray,
    private val theirName: ByteArray,
    password: ByteArray,
    random: SecureRandom = SecureRandom(),
) {
    private val passwordHash = MessageDigest.getInstance("SHA-512").digest(password)
    private val w: BigInteger = littleEndian(passwordHash).mod(L).let { s -> (0..7).map { s + L * BigInteger.valueOf(it.toLong()) }.first { !it.testBit(0) && !it.testBit(1) && !it.testBit(2) } }
    private val r: BigInteger = littleEndian(ByteArray(64).also(random::nextBytes)).mod(L)

    /** This side's message: x·B + w·M (alice) or w·N (bob), x = 8r. */
    val message: ByteArray = encode(BASE.multiply(r.shiftLeft(3)).add((if (alice) M else N).multiply(w)).normalize())

    /** The shared key from the peer's message; throws on a message that is no point. */
    fun finish(theirs: ByteArray): ByteArray {
        val q = decode(theirs) ?: throw IOException("SPAKE2 message is no point")
        val shared = q.subtract((if (alice) N else M).multiply(w)).multiply(EIGHT).multiply(r).normalize()
        val d = MessageDigest.getInstance("SHA-512")
        fun put(b: ByteArray) {
            d.update(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(b.size.toLong()).array())
            d.update(b)
        }
        if (alice) { put(myName); put(theirName); put(message); put(theirs) } else { put(theirName); put(myName); put(theirs); put(message) }
        put(encode(shared))
        put(passwordHash)
        return d.digest()
    }

    companion object {
        private val P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))
        private val L = BigInteger.ONE.shiftLeft(252).add(BigInteger("27742317777372353535851937790883648493"))
        private val D = BigInteger.valueOf(-121665).mod(P).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P)
        private val A3 = BigInteger.valueOf(486662).multiply(BigInteger.valueOf(3).modInverse(P)).mod(P)
        private val SQRT_M1 = BigInteger.TWO.modPow(P.subtract(BigInteger.ONE).shiftRight(2), P)
        private val EIGHT = BigInteger.valueOf(8)
        private val params = CustomNamedCurves.getByName("curve25519")
        private val BASE: ECPoint = params.g.normalize()
        /** x = C·u/v between edwards25519 and the Montgomery/Weierstrass form; C² = -486664. */
        private val C: BigInteger = BigInteger("15112221349535400772501151409588531511454012693041857206046113283949847762202")
            .multiply(BASE.affineYCoord.toBigInteger()).multiply(BigInteger.valueOf(9).modInverse(P)).mod(P)
        private val M = seedPoint("edwards25519 point generation seed (M)")
        private val N = seedPoint("edwards25519 point generation seed (N)")

        /** SHA-256 of the seed read as a point encoding, its first byte stepped until it is one; times 8. */
        private fun seedPoint(seed: String): ECPoint {
            val b = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())
            while (true) {
                decode(b)?.let { return it.multiply(EIGHT).normalize() }
                b[0]++
            }
        }

        private fun littleEndian(b: ByteArray) = BigInteger(1, b.reversedArray())

        private fun encode(p: ECPoint): ByteArray {
            val (x, y) = if (p.isInfinity) BigInteger.ZERO to BigInteger.ONE else {
                val u = p.affineXCoord.toBigInteger().subtract(A3).mod(P)
                val v = p.affineYCoord.toBigInteger()
                C.multiply(u).multiply(v.modInverse(P)).mod(P) to u.subtract(BigInteger.ONE).multiply(u.add(BigInteger.ONE).modInverse(P)).mod(P)
            }
            val out = ByteArray(32)
            val be = y.toByteArray().reversedArray()
            be.copyInto(out, 0, 0, minOf(32, be.size))
            if (x.testBit(0)) out[31] = (out[31].toInt() or 0x80).toByte()
            return out
        }

        private fun decode(b: ByteArray): ECPoint? {
            if (b.size != 32) return null
            val sign = b[31].toInt() and 0x80 != 0
            val y = littleEndian(b.copyOf().also { it[31] = (it[31].toInt() and 0x7f).toByte() })
            if (y >= P) return null
            if (y == BigInteger.ONE) return if (sign) null else params.curve.infinity
            val yy = y.multiply(y).mod(P)
            val xx = yy.subtract(BigInteger.ONE).multiply(D.multiply(yy).add(BigInteger.ONE).modInverse(P)).mod(P)
            var x = xx.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P)
            if (x.multiply(x).mod(P) != xx) x = x.multiply(SQRT_M1).mod(P)
            if (x.multiply(x).mod(P) != xx) return null
            if (x.signum() == 0 && sign) return null
            if (x.testBit(0) != sign) x = P.subtract(x)
            if (x.signum() == 0 || y == P.subtract(BigInteger.ONE)) return null // small-order points the map does not carry
            val u = BigInteger.ONE.add(y).multiply(BigInteger.ONE.subtract(y).modInverse(P)).mod(P)
            val v = C.multiply(u).multiply(x.modInverse(P)).mod(P)
            return params.curve.createPoint(u.add(A3).mod(P), v)
        }
    }
}
