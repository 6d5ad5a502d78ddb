package com.dradedex.agent.settings

import com.dradedex.agent.core.oauth.DeviceCodeFlow
import com.dradedex.agent.core.oauth.OAuthException
import com.dradedex.agent.core.oauth.OpenRouterKeyFlow
import com.dradedex.agent.core.oauth.Pkce
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ModelServer
import stubs.SignInServer

@RunWith(RobolectricTestRunner::class)
class AccountSignInTest {
    private val http = OkHttpClient.Builder().followRedirects(false).build()

    @Test
    fun xaiDeviceCodeSignInSavesTheAccount() = runBlocking {
        SignInServer().use { auth ->
            ModelServer().use { api ->
                val store = newStore(Files.createTempDirectory("acct").toFile())
                val signIns = ChatGptSignIns(CoroutineScope(Dispatchers.IO))
                val flow = DeviceCodeFlow(http, "${auth.baseUrl}/oauth2/device/code", "${auth.baseUrl}/oauth2/token", "hana", "api")
                assertTrue(signIns.start(SignInTarget.Xai) { publish -> store.signInXai(flow, api.baseUrl + "/v1", publish) })
                // The user opens the page with the code and approves it.
                val prompt = withTimeout(10_000) { signIns.prompt.filterNotNull().first() }
                http.newCall(Request.Builder().url(prompt.openUrl).build()).execute().close()
                val outcome = withTimeout(10_000) { signIns.outcome.filterNotNull().first() }
                val provider = store.provider(outcome.providerId!!)!!
                assertEquals(ProviderConfig.Kind.Xai, provider.kind)
                assertEquals(listOf("stub-small", "stub-large"), provider.models.map { it.id })
                assertTrue(store.providerKey(provider.id) in auth.issued)
                assertFalse(signIns.running.value)
                signIns.consumeOutcome(outcome)
                assertEquals(SignInTarget.None, signIns.target)
            }
        }
    }

    @Test
    fun openRouterCodeBuysAKeyOnlyWithItsVerifier() = runBlocking {
        SignInServer().use { auth ->
            ModelServer().use { api ->
                val store = newStore(Files.createTempDirectory("acct").toFile())
                val flow = OpenRouterKeyFlow(http, auth.baseUrl, "${auth.baseUrl}/api/v1")
                val pkce = Pkce.create()
                val back = http.newCall(Request.Builder().url(flow.authUrl("hana://openrouter", pkce)).build()).execute().use { it.header("Location")!! }
                val code = back.substringAfter("code=")
                // A code traded with another verifier buys nothing.
                val wrong = runCatching { flow.exchange(code, Pkce.create()) }.exceptionOrNull()
                assertTrue(wrong is OAuthException)
                val code2 = http.newCall(Request.Builder().url(flow.authUrl("hana://openrouter", pkce)).build()).execute().use { it.header("Location")!! }.substringAfter("code=")
                val id = store.signInOpenRouter(flow, api.baseUrl + "/v1", code2, pkce)
                assertEquals("openrouter", store.provider(id)!!.signIn)
                assertTrue(store.providerKey(id) in auth.issued)
            }
        }
    }

    @Test
    fun failedSignInIsKeptForDiagnostics() = runBlocking {
        SignInServer().use { auth ->
            val signIns = ChatGptSignIns(CoroutineScope(Dispatchers.IO))
            val flow = DeviceCodeFlow(http, "${auth.baseUrl}/oauth2/device/code", "${auth.baseUrl}/oauth2/token", "", "api")
            signIns.start(SignInTarget.Xai) { flow.start(); "never" }
            val outcome = withTimeout(10_000) { signIns.outcome.filterNotNull().first() }
            assertEquals(null, outcome.providerId)
            assertEquals("invalid_client", signIns.lastAccountFailure!!.code)
        }
    }
}
