package com.dradedex.agent.ui

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.dradedex.agent.core.model.ModelRole
import com.dradedex.agent.settings.AccountEndpoints
import com.dradedex.agent.settings.KeyCipher
import com.dradedex.agent.settings.ProviderConfig
import com.dradedex.agent.settings.ProviderPresets
import com.dradedex.agent.settings.ProviderStore
import com.dradedex.agent.settings.RoleChoice
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ModelServer
import stubs.SignInServer

@RunWith(RobolectricTestRunner::class)
class ModelSetupViewModelTest {
    /** Keys sealed by flipping bits, in place of the Android keystore Robolectric lacks. */
    private object Flip : KeyCipher {
        override fun encrypt(plain: ByteArray) = ByteArray(plain.size) { (plain[it].toInt() xor 0x5a).toByte() }
        override fun decrypt(sealed: ByteArray) = encrypt(sealed)
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val dir: File = Files.createTempDirectory("models").toFile()
    private val store = ProviderStore(File(dir, "providers.json"), File(dir, "keys"), Flip, null, "Hana/test")
    private val model: ModelSetupViewModel

    init {
        val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
        com.dradedex.agent.i18n.UiText.source = com.dradedex.agent.i18n.ResourceTexts { app.resources }
        model = ModelSetupViewModel(store, scope)
    }

    @After
    fun stop() = scope.cancel()

    private suspend fun until(what: () -> Boolean) = withTimeout(20_000) { while (!what()) delay(20) }

    private fun fillCustom(url: String, key: String) {
        model.openForm()
        model.selectPreset(ProviderPresets.custom.label)
        model.setKind(ProviderConfig.Kind.OpenAiCompat)
        model.setBaseUrl(url)
        model.setApiKey(key)
        model.setName("Stub")
    }

    /** The xAI device sign-in, with the browser ModelSetupScreen gives it, opens the verification page. */
    @Test
    fun xaiSignInOpensTheVerificationPage() = runBlocking {
        SignInServer().use { auth ->
            ModelServer().use { api ->
                System.setProperty(AccountEndpoints.XAI_AUTH_PROPERTY, auth.baseUrl)
                System.setProperty(AccountEndpoints.XAI_API_PROPERTY, api.baseUrl + "/v1")
                try {
                    val app = ApplicationProvider.getApplicationContext<Application>()
                    val signing = ModelSetupViewModel(store, scope, browser = AndroidSignInBrowser(app))
                    signing.signInWithAccount(AccountProvider.Xai)
                    var opened: Intent? = null
                    until { shadowOf(app).nextStartedActivity?.also { opened = it } != null }
                    assertEquals(Intent.ACTION_VIEW, opened!!.action)
                    // The user approves the code on the page it opened.
                    OkHttpClient().newCall(Request.Builder().url(opened!!.dataString!!).build()).execute().close()
                    until { store.providers.value.any { it.kind == ProviderConfig.Kind.Xai } }
                    // The outcome opens the signed-in provider's page.
                    until { signing.state.value.signedInProvider == store.providers.value.first { it.kind == ProviderConfig.Kind.Xai }.id }
                } finally {
                    System.clearProperty(AccountEndpoints.XAI_AUTH_PROPERTY)
                    System.clearProperty(AccountEndpoints.XAI_API_PROPERTY)
                }
            }
        }
    }

    @Test
    fun addProviderTestsAndSavesThenDetailActionsAndRoles() = runBlocking {
        ModelServer(key = "sk-good").use { server ->
            // A wrong key fails the test and saves nothing.
            fillCustom(server.baseUrl + "/v1", "sk-bad")
            model.testAndSave()
            until { model.state.value.form.test is ListState.Failed }
            assertTrue(store.providers.value.isEmpty())

            // The right key lists the models, saves the provider and makes its first model Main.
            model.setApiKey("sk-good")
            model.testAndSave()
            until { model.state.value.let { it.providers.isNotEmpty() && !it.formOpen } }
            val ui = model.state.value
            val p = ui.providers.single()
            assertEquals("Stub", p.name)
            assertEquals(listOf("stub-small", "stub-large"), p.models.map { it.id })
            assertFalse(ui.formOpen)
            assertEquals(ProviderConfig.idOf(p.id, "stub-small"), ui.roles.main)
            assertTrue(p.id in ui.keyed)
            // The test's short request went to the saved model: it and the provider read as tested.
            until { model.state.value.let { it.unverified(it.providers.single()).isEmpty() } }
            assertTrue(server.lastBody["/v1/chat/completions"]!!.contains("\"stub-small\""))

            // Provider detail: a role, sees images, refresh, change key, remove.
            model.pick(ModelRole.Light, p.id, "stub-large")
            assertEquals(ProviderConfig.idOf(p.id, "stub-large"), store.roles.value.resolve(ModelRole.Light))
            model.setModelVision(p.id, "stub-large", true)
            assertTrue(store.provider(p.id)!!.models.first { it.id == "stub-large" }.capabilities!!.vision)
            model.refresh(p.id)
            until { model.state.value.listing[p.id] == ListState.Idle }
            model.changeKey(p.id, "sk-bad")
            until { model.state.value.listing[p.id] is ListState.Failed }
            assertEquals(listOf("sk-bad"), store.providerKeys(p.id))
            model.choose(ModelRole.Vision, RoleChoice.SameAsMain)
            model.setReasoningEffort(ModelRole.Main, "high")
            assertEquals("high", store.roles.value.reasoningEffort(ModelRole.Main))
            model.removeProvider(p)
            assertTrue(model.state.value.providers.isEmpty())
            assertNull(model.state.value.roles.main)
        }
    }

    @Test
    fun formRulesAndSavingWithoutATest() {
        // A custom OpenAI-compatible endpoint may go without a key, but needs an http(s) address.
        fillCustom("ftp://example", "")
        assertEquals(false, model.state.value.form.canTest)
        model.setBaseUrl("http://127.0.0.1:9/v1")
        assertTrue(model.state.value.form.canTest)
        // Anthropic needs its key.
        model.setKind(ProviderConfig.Kind.Anthropic)
        assertFalse(model.state.value.form.canSaveUntested)
        model.setApiKey("k")
        // Saved without a test: kept, marked untested, with the model typed by hand.
        model.setManual(true)
        model.setModel("m1")
        model.saveWithoutTest()
        val p = store.providers.value.single()
        assertTrue(p.savedUntested)
        assertEquals(listOf("m1"), p.models.map { it.id })
        assertTrue(model.state.value.untested(p))
    }

    /** Test and save with a model answering after 2 s, and Next pressed as the form closes, still marks it tested. */
    @Test
    fun testAndSaveMarksASlowModelTestedWhenNextLeavesTheForm() = runBlocking {
        ModelServer().use { api ->
            // The stand-in, behind a proxy that holds each POST (the short request) back 2 s.
            val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            slow.createContext("/") { ex ->
                val body = ex.requestBody.readBytes()
                if (ex.requestMethod == "POST") Thread.sleep(2_000)
                val req = Request.Builder().url(api.baseUrl + ex.requestURI).method(ex.requestMethod, if (ex.requestMethod == "POST") body.toRequestBody() else null)
                OkHttpClient().newCall(req.build()).execute().use { r ->
                    val out = r.body.bytes()
                    r.header("Content-Type")?.let { ex.responseHeaders.add("Content-Type", it) }
                    ex.sendResponseHeaders(r.code, out.size.toLong())
                    ex.responseBody.use { it.write(out) }
                }
            }
            slow.executor = Executors.newCachedThreadPool()
            slow.start()
            try {
                fillCustom("http://127.0.0.1:${slow.address.port}/v1", "sk-any")
                model.testAndSave()
                until { !model.state.value.formOpen }
                // Next leaves the setup screen, which cancels the screen's scope.
                scope.cancel()
                until { store.providers.value.singleOrNull()?.testedModels?.isNotEmpty() == true }
                assertTrue(api.lastBody["/v1/chat/completions"]!!.contains("\"stub-small\""))
                // The Models page, opened again, reads no model unverified.
                assertTrue(model.snapshot(model.state.value).let { it.unverified(it.providers.single()) }.isEmpty())
            } finally {
                slow.stop(0)
            }
        }
    }
}
