package com.dradedex.agent.cap.phone.shell.adb

import android.content.Context
import java.io.File
import java.security.KeyFactory
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec

/**
 * The app's ADB identity: the RSA key it presents to the phone's Wireless debugging, kept as a
 * PKCS#8 file in the app's private storage.
 */
object AndroidAdb {
    enum class KeyState { Missing, Ready, Broken }

    /** The identity's state and, when it is unusable, why. */
    data class Identities(val state: KeyState, val problem: String?)

    fun keyFile(context: Context): File = File(File(context.filesDir, "adb"), "adbkey")

    fun identities(context: Context): Identities {
        val file = keyFile(context)
        if (!file.exists()) return Identities(KeyState.Missing, null)
        return try {
            val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(file.readBytes()))
            val bits = (key as RSAPrivateCrtKey).modulus.bitLength()
            if (bits != KEY_BITS) Identities(KeyState.Broken, "key is $bits bits, adb needs $KEY_BITS")
            else Identities(KeyState.Ready, null)
        } catch (e: Exception) {
            Identities(KeyState.Broken, e.javaClass.simpleName)
        }
    }

    /** The stored key pair, made and kept on first use. */
    @Synchronized
    fun keyPair(context: Context): java.security.KeyPair {
        val file = keyFile(context)
        val kf = KeyFactory.getInstance("RSA")
        if (identities(context).state == KeyState.Ready) {
            val private = kf.generatePrivate(PKCS8EncodedKeySpec(file.readBytes())) as RSAPrivateCrtKey
            val public = kf.generatePublic(java.security.spec.RSAPublicKeySpec(private.modulus, private.publicExponent))
            return java.security.KeyPair(public, private)
        }
        val pair = java.security.KeyPairGenerator.getInstance("RSA").apply { initialize(KEY_BITS) }.generateKeyPair()
        file.parentFile?.mkdirs()
        file.writeBytes(pair.private.encoded)
        return pair
    }

    /** ADB accepts 2048-bit RSA keys only. */
    const val KEY_BITS = 2048
}
