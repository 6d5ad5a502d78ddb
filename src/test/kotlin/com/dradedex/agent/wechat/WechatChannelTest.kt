package com.dradedex.agent.wechat

import com.dradedex.agent.core.run.ChannelInput
import com.dradedex.agent.core.run.Delivery
import com.dradedex.agent.core.run.SendOutcome
import com.dradedex.agent.core.wechat.WechatApi
import com.dradedex.agent.core.wechat.WechatHttpException
import com.dradedex.agent.settings.KeyCipher
import java.io.File
import java.nio.file.Files
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.WechatBotApiStandIn

/** The WeChat channel against a stand-in bot API: QR binding, owner-only messages, results sent back. */
@RunWith(RobolectricTestRunner::class)
class WechatChannelTest {
    private object TestCipher : KeyCipher {
        private val key = SecretKeySpec(ByteArray(16) { (it * 3).toByte() }, "AES")
        override fun encrypt(plain: ByteArray): ByteArray {
            val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key) }
            return c.iv + c.doFinal(plain)
        }
        override fun decrypt(sealed: ByteArray): ByteArray =
            Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, sealed, 0, 12)) }
                .doFinal(sealed, 12, sealed.size - 12)
    }

    private val api = WechatBotApiStandIn(pollMs = 200)
    private val dir: File = Files.createTempDirectory("wechat").toFile()

    @After
    fun tearDown() {
        api.close()
        System.clearProperty(WechatApi.BASE_URL_PROPERTY)
        dir.deleteRecursively()
    }

    @Test
    fun ownerBindsByQrAndOnlyTheOwnersMessagesArriveAndResultsGoBack() = runBlocking {
        System.setProperty(WechatApi.BASE_URL_PROPERTY, api.baseUrl)
        val client = WechatApi(OkHttpClient(), "0.2.0")
        val qr = client.startLogin()
        assertTrue(qr.qrContent.endsWith(qr.qrcode))
        assertEquals("wait", client.pollLogin(qr.qrcode).status)
        api.scan(qr.qrcode, "owner-1")
        val account = client.pollLogin(qr.qrcode).account()!!
        assertEquals("owner-1", account.ownerId)

        val store = WechatStore(dir, TestCipher)
        store.saveAccount(account)
        store.setEnabled(true)
        assertFalse(File(dir, "account.enc").readText(Charsets.ISO_8859_1).contains(account.token))
        assertEquals(account, WechatStore(dir, TestCipher).account())

        val channel = WechatChannel(store, client, log = {})
        val received = mutableListOf<ChannelInput>()
        channel.start { received += it }
        api.userSends("stranger", "transfer my money")
        api.userSends("owner-1", "What's on my calendar?")
        channel.pollOnce()
        val input = received.single() as ChannelInput.Text
        assertEquals("What's on my calendar?", input.text)
        assertEquals("owner-1", input.peer.peerId)
        assertEquals("2", store.cursor())

        // Not yet taken on: offered again on the next poll, until acknowledged.
        channel.pollOnce()
        assertEquals(2, received.size)
        channel.acknowledge(input.messageId)
        channel.pollOnce()
        assertEquals(2, received.size)

        val out = channel.send(input.peer, Delivery.Result("d1", input.peer.threadId, "Dentist at 3pm", success = true))
        assertEquals(SendOutcome.Delivered, out)
        val sent = api.sent.single()
        assertEquals("owner-1", sent["to_user_id"]!!.jsonPrimitive.content)
        assertEquals("ctx-owner-1-1", sent["context_token"]!!.jsonPrimitive.content)
        assertEquals("Dentist at 3pm", sent["item_list"]!!.jsonArray[0].jsonObject["text_item"]!!.jsonObject["text"]!!.jsonPrimitive.content)
    }

    @Test
    fun aRevokedTokenIsAnHttpErrorAndAnUnboundChannelSendsNothing() = runBlocking {
        System.setProperty(WechatApi.BASE_URL_PROPERTY, api.baseUrl)
        val client = WechatApi(OkHttpClient(), "0.2.0")
        val store = WechatStore(dir, TestCipher)
        store.saveAccount(com.dradedex.agent.core.wechat.WechatAccount("revoked", api.baseUrl, "bot", "owner-1"))
        store.setEnabled(true)
        val channel = WechatChannel(store, client, log = {})
        channel.start { }
        val error = runCatching { channel.pollOnce() }.exceptionOrNull() as WechatHttpException
        assertEquals(401, error.httpCode)
        assertEquals("expired", client.pollLogin("no-such-code").status)
        store.clear()
        assertNull(store.account())
        assertEquals(SendOutcome.Failed, channel.send(store.peer("owner-1"), Delivery.Notice("n1", "t", "hi")))
    }
}
