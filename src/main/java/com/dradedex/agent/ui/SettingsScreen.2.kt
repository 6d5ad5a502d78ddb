/*
 * Builds the settings panel composable, which keeps its navigation and form values in remembered
 * Compose state and turns optional stores into nullable callbacks that launch on a
 * composition-bound coroutine scope. Private suspend helpers move store reads and writes onto
 * Dispatchers.IO, filter trigger topics, and compute which permission grid keys and office secrets
 * are set. Private enums and data classes name the internal pages, the fixes a problem can point
 * to and the permission keys, whose KEYS list sets the order they are checked in.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.dradedex.agent.cap.web.WebProxy
import com.dradedex.agent.capsule.CapsuleMode
import com.dradedex.agent.core.agent.SpeedFlags
import com.dradedex.agent.core.cap.phone.OperatingPace
import com.dradedex.agent.replay.FileRouteStore
import com.dradedex.agent.settings.NetProxyStore
import com.dradedex.agent.settings.Problem
import com.dradedex.agent.settings.ProviderStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The annotation attaches to the SettingsScreen declaration below the KDoc, so deprecation
 * warnings are silenced for the whole function body.
 */
@Suppress("DEPRECATION")

/** El panel de configuración, con navegación interna. */
 @Composable
fun SettingsScreen(
    store: ProviderStore,
    creds: CredentialStore? = null,
    onBack: (() -> Unit)? = null,
    routeStore: FileRouteStore? = null,
    proxyStore: NetProxyStore? = null,
    onOpenLibrary: () -> Unit = {},
    onRequestPush: () -> Unit = {},
    onOpenProviderGuide: () -> Unit = {},
    onOpenSection: (String) -> Unit = {},
) {
    // Coroutines started by the callbacks below run in this scope and are cancelled when
    // SettingsScreen leaves the composition.
    val scope = rememberCoroutineScope()
    // Held with remember, not rememberSaveable, so the page returns to HOME when the composition
    // is recreated.
    var page by remember { mutableStateOf(PanelPage.HOME) }
    var problem by remember { mutableStateOf<Problem?>(null) }

    // The section is identified by the enum constant's name, so renaming a PanelFix value changes the
    // string onOpenSection receives.
    val openFix: (PanelFix) -> Unit = { onOpenSection(it.name) }

    // Añadir un modelo abre la guía de proveedores; el resto de arreglos abre su sección.
    fun fix(target: PanelFix) {
        // AddModel never reaches onOpenSection; every other PanelFix is forwarded by its constant
        // name.
        if (target == PanelFix.AddModel) {
            onOpenProviderGuide()
        } else {
            openFix(target)
        }
    }

    var selectedTab by remember { mutableIntStateOf(0) }
    var pushAlerts by remember { mutableStateOf(false) }
    var phoneNotifications by remember { mutableStateOf(false) }
    var showAdvanced by remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }
    var pace by remember { mutableStateOf<OperatingPace?>(null) }
    var paceMenuOpen by remember { mutableStateOf(false) }
    var capsuleMode by remember { mutableStateOf<CapsuleMode?>(null) }
    var speedFlags by remember { mutableStateOf<SpeedFlags?>(null) }
    // Stays null until a refreshRoutes call has finished counting.
    var routeCount by remember { mutableStateOf<Int?>(null) }
    var proxyUrl by remember { mutableStateOf("") }
    var proxyMode by remember { mutableStateOf<WebProxy.Mode?>(null) }
    var proxySaved by remember { mutableStateOf(false) }
    var lastSyncAt by remember { mutableStateOf<Long?>(null) }
    var lastPage by remember { mutableStateOf(PanelPage.HOME) }

    // Recuenta las rutas de archivos guardadas.
    val refreshRoutes: (() -> Unit)? = routeStore?.let { routes ->
        { scope.launch { routeCount = routes.fileRoutes().size } }
    }

    // Only persists the flag through saveProvider; the pushAlerts state here is not changed by
    // this callback.
    val savePushAlerts: (Boolean) -> Unit = { enabled ->
        scope.launch { saveProvider(store, enabled) }
    }

    // Guarda el proxy escrito y marca el cambio como aplicado.
    val saveProxy: ((String) -> Unit)? = proxyStore?.let { proxies ->
        { value: String ->
            scope.launch {
                // The write runs on IO and the state updates below happen only after it returns,
                // so a throwing save leaves proxyUrl and proxySaved unchanged.
                withContext(Dispatchers.IO) { proxies.save(value) }
                proxyUrl = value
                proxySaved = true
            }
        }
    }

    if (lastPage == PanelPage.LCD) {
        return
    }
}

/** Carga la tabla de permisos guardada. */
private suspend fun loadTable(store: PermissionStore): CallerPermissions.Table =
    withContext(Dispatchers.IO) { store.load() }

/**
 * Reads the offload topics on Dispatchers.IO and returns whatever the store gives back.
 */
private suspend fun loadOffloadTopics(
    store: TriggersStore,
) = withContext(Dispatchers.IO) { store.offloadTopics() }

/**
 * The kinds argument comes from store.kinds(), while the kinds parameter contributes only
 * configuredPushKeys.
 */
private suspend fun loadNonOffloadTopics(
    kinds: TriggerKindsStore,
    store: TriggersStore
) = topicsWithNonOffloadDelivery(
    specs = store.load(),
    kinds = store.kinds().kinds,
    configuredPushKeys = kinds.configuredPushKeys()
)

private suspend fun removeTopic(topic: String, store: TriggersStore) {
    withContext(Dispatchers.IO) {
        // Drops every spec whose token equals the topic, duplicates included; with no match the
        // same list is written back.
        val specs = store.load().filterNot { it.token() == topic }
        // Load and replace share one IO block, so the list written is the one just filtered.
        store.replaceAll(specs)
    }
}

private suspend fun saveProvider(store: ProviderStore, enabled: Boolean) =
    withContext(Dispatchers.IO) { store.setPushAlerts(enabled) }

private suspend fun savePhoneNotifications(store: ProviderStore, enabled: Boolean) =
    withContext(Dispatchers.IO) { store.setPhoneNotifications(enabled) }

/** Lee los permisos frescos: el toggle se evalúa con el estado real, no en bruto. */
private suspend fun loadPermGrid(
    permissions: SetupPermissions,
    inputNative: Boolean,
): Set<PermGridKey> = withContext(Dispatchers.IO) {
    // Example: accessibility and microphone on, location returning "coarse", inputNative true
    // gives {ACCESIBILIDAD, MICROFONO, ENTRADA_NATIVA}.
    val granted = HashSet<PermGridKey>()
    for (key in PermGrid.KEYS) {
        val grant = when (key) {
            PermGridKey.ACCESIBILIDAD -> permissions.accessibilityEnabled()
            PermGridKey.NOTIFICACIONES -> permissions.notificationsEnabled()
            PermGridKey.MICROFONO -> permissions.microphoneEnabled()
            // Only the exact string "fine" counts as granted; any other result, coarse included,
            // leaves the key out.
            PermGridKey.UBICACION_FINA ->
                permissions.locationEnabled() == "fine"
            // Taken from the caller's argument rather than from SetupPermissions.
            PermGridKey.ENTRADA_NATIVA -> inputNative
            PermGridKey.ADMIN_DISPOSITIVO -> permissions.deviceAdminEnabled()
        }
        if (grant) granted += key
    }
    granted
}

private suspend fun loadOfficeKeys(reader: CredentialReader): Set<String> =
    withContext(Dispatchers.IO) {
        // Returns the names of the office keys that are set, never their values.
        OFFICE_SECRET_KEYS.filterTo(HashSet()) { reader.isSet(it) }
    }

/** Páginas internas del panel de ajustes (PanelPage: the app-wide SettingsPage is another enum). */
private enum class PanelPage { HOME, LCD, PERMISOS, ASISTENTE, PERSONALIZAR, AGENDA }

/** Qué arregla cada problema pendiente. */
private enum class PanelFix { AddModel, Permissions, Office, Profile, NewBook }

/**
 * The when in loadPermGrid is exhaustive over these constants, so adding one forces a new branch
 * there.
 */
private enum class PermGridKey { ACCESIBILIDAD, NOTIFICACIONES, MICROFONO, UBICACION_FINA, ENTRADA_NATIVA, ADMIN_DISPOSITIVO }
private data class OffloadTopic(val topic: String)
private data class ProviderDelivery(val value: String, val selected: Set<String>)

private data class SettingsTrustState(
    val full: Boolean,
    val assisted: Boolean,
    val autonomy: String
)

private data class PermGrid(val key: String) {
    /**
     * loadPermGrid iterates this list, not the enum, so a new PermGridKey left out of KEYS is
     * never checked even though its when branch exists.
     */
    companion object { val KEYS = listOf(PermGridKey.ACCESIBILIDAD, PermGridKey.NOTIFICACIONES, PermGridKey.MICROFONO, PermGridKey.UBICACION_FINA, PermGridKey.ENTRADA_NATIVA, PermGridKey.ADMIN_DISPOSITIVO) }
}
