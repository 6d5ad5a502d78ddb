package com.dradedex.agent.settings

import com.dradedex.agent.core.model.ModelError
import com.dradedex.agent.core.model.ModelListResult
import com.dradedex.agent.core.model.ModelRole
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ModelServer

/** Keys sealed by flipping bits, in place of the Android keystore Robolectric lacks. */
internal object FlipCipher : KeyCipher {
    override fun encrypt(plain: ByteArray) = ByteArray(plain.size) { (plain[it].toInt() xor 0x5a).toByte() }
    override fun decrypt(sealed: ByteArray) = encrypt(sealed)
}

internal fun newStore(dir: File, usage: com.dradedex.agent.core.usage.UsageLedger? = null) =
    ProviderStore(File(dir, "providers.json"), File(dir, "keys"), FlipCipher, usage, "Hana/test")

@RunWith(RobolectricTestRunner::class)
class ProviderSetupTest {
    @Test
    fun addTestSaveAndPickRoles() = runBlocking {
        ModelServer(key = "sk-good").use { server ->
            val dir = Files.createTempDirectory("providers").toFile()
            val url = server.baseUrl + "/v1"
            // Testing the connection lists the models; a wrong key is refused as Auth.
            val listed = ProviderStore.listAvailable(ProviderConfig.Kind.OpenAiCompat, "sk-good", url, emptyMap())
            assertEquals(listOf("stub-small", "stub-large"), (listed as ModelListResult.Listed).models)
            val refused = ProviderStore.listAvailable(ProviderConfig.Kind.OpenAiCompat, "sk-bad", url, emptyMap())
            assertTrue((refused as ModelListResult.Failed).error is ModelError.Auth)

            val store = newStore(dir)
            val preset = ProviderPresets.custom
            val p = store.saveProvider(
                Provider(store.newProviderId("My Server"), "My Server", preset.kind, url, listed.models.map { ModelOption(it) }),
                listOf("sk-good"), tested = true,
            )
            val large = store.configOf(p.id, "stub-large")
            val small = store.configOf(p.id, "stub-small")
            assertTrue(store.choose(ModelRole.Main, RoleChoice.Model(large.id)))
            store.toggleMain(small.id)
            assertTrue(store.choose(ModelRole.Light, RoleChoice.Model(small.id)))
            assertTrue(store.choose(ModelRole.Vision, RoleChoice.Model(large.id)))
            store.setReasoningEffort(ModelRole.Main, "high")
            assertTrue(store.setContextSettings(p.id, "stub-large", ModelContextSettings(32_000, 20_000)))

            // A second store reads it all back, the key included.
            val again = newStore(dir)
            val roles = again.roles.value
            assertEquals(listOf(large.id, small.id), roles.mainConfigs)
            assertEquals(small.id, roles.resolve(ModelRole.Light))
            assertEquals("high", roles.reasoningEffort(ModelRole.Main))
            assertEquals(32_000, again.configFor(ModelRole.Main)!!.capabilities.contextTokens)
            assertEquals(20_000, again.configFor(ModelRole.Main)!!.capabilities.compactionTriggerTokens)
            assertEquals("sk-good", again.providerKey(p.id))

            // Removing the provider lets every role go.
            again.removeProvider(p.id)
            assertNull(again.configFor(ModelRole.Main))
            assertNull(again.modelFor(ModelRole.Main))
        }
    }

    @Test
    fun presetsMatchByUrlAndHost() {
        assertEquals("Anthropic", ProviderPresets.forBaseUrl("https://api.anthropic.com")?.label)
        assertEquals(ProviderConfig.Kind.Gemini, ProviderPresets.forHost("https://generativelanguage.googleapis.com/v1beta")?.kind)
        // Self-hosted presets match only by their whole URL, never by host.
        assertNull(ProviderPresets.forHost("http://127.0.0.1:11434/other"))
        assertEquals("Ollama", ProviderPresets.forBaseUrl("http://127.0.0.1:11434/v1")?.label)
    }
}
