package com.dradedex.agent.mcp

import android.content.Context
import android.os.Build
import android.util.Log
import com.dradedex.agent.core.device.DeviceAccess
import com.dradedex.agent.core.mcp.McpRpc
import com.dradedex.agent.core.mcp.McpTaskTools
import com.dradedex.agent.core.mcp.McpUsb
import com.dradedex.agent.core.remote.HttpRequest
import com.dradedex.agent.core.remote.HttpResponse
import com.dradedex.agent.core.remote.RelayGateway
import com.dradedex.agent.core.remote.RelayState
import com.dradedex.agent.core.remote.RemoteTasks
import com.dradedex.agent.core.shell.HelperHandoff
import com.dradedex.agent.settings.McpSettings
import com.dradedex.agent.settings.McpUsbSettings
import com.dradedex.agent.settings.RelaySettings
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Computer access: Hana's own MCP server. It listens over HTTP on [port] (on every interface while
 * network access is on, on loopback only for USB through `adb forward`), checks each caller's
 * bearer token and hands `POST /mcp` to [McpRpc] over the remote task tools. It also keeps the USB
 * connection files and the remote relay pairing.
 */
class McpRuntime(
    private val context: Context,
    val settings: McpSettings,
    val usb: McpUsbSettings,
    tasks: RemoteTasks,
    uiTree: DeviceAccess?,
    val relay: RelaySettings,
    private val port: Int = DEFAULT_PORT,
    private val http: OkHttpClient = OkHttpClient(),
) {
    private val rpc = McpRpc(McpTaskTools(tasks, device = uiTree), VERSION)
    private var server: LocalHttpServer? = null

    private val _relayState = MutableStateFlow(relayStateOf())
    val relayState: StateFlow<RelayState> = _relayState.asStateFlow()

    /** The port the server listens on; null while it is stopped. */
    val boundPort: Int? get() = server?.port

    /**
     * Starts, restarts or stops the server to match the settings: on any interface while network
     * access is on, on loopback while only USB is, stopped otherwise. The USB files follow.
     */
    @Synchronized
    fun ensureRunning() {
        val wifi = settings.enabled.value
        val usbOn = usb.enabled.value
        val bind: InetAddress? = when {
            wifi -> InetAddress.getByName("0.0.0.0")
            usbOn -> InetAddress.getLoopbackAddress()
            else -> null
        }
        val current = server
        if (current == null || current.bind != bind) {
            current?.close()
            server = null
            if (bind != null) {
                server = LocalHttpServer(bind, port, ::handle).also { it.start() }
                Log.i(TAG, "MCP server listening on ${bind.hostAddress}:${server?.port}")
            }
        }
        runCatching { writeUsbScript() }.onFailure { Log.w(TAG, "cannot write USB files", it) }
    }

    @Synchronized
    fun stop() {
        server?.close()
        server = null
    }

    fun setEnabled(on: Boolean) {
        settings.setEnabled(on)
        ensureRunning()
    }

    fun setUsbEnabled(on: Boolean) {
        usb.setEnabled(on)
        ensureRunning()
    }

    /** A new token; the old one is refused from now on and the USB info file carries the new one. */
    fun regenerateToken(): String {
        val token = settings.regenerateToken()
        runCatching { writeUsbScript() }.onFailure { Log.w(TAG, "cannot write USB files", it) }
        return token
    }

    /**
     * Writes the USB wrapper script beside the info file, and the info file (address, token, this
     * boot's nonce) while USB access is on and the server runs; deletes the info file otherwise.
     * Returns the info file, or null when there is no place for it.
     */
    fun writeUsbScript(): File? {
        val info = usb.scriptFile() ?: return null
        val dir = info.parentFile ?: return null
        dir.mkdirs()
        val listening = boundPort
        val script = File(dir, McpUsb.SCRIPT)
        script.writeText(
            McpUsb.script(
                scriptPath = script.absolutePath,
                helperScript = File(dir, HelperHandoff.USB_SCRIPT).absolutePath,
                infoPath = info.absolutePath,
                component = "${context.packageName}/$SERVICE_CLASS",
                onAction = ACTION_USB_ON,
                offAction = ACTION_USB_OFF,
                port = listening ?: port,
            ),
        )
        if (usb.enabled.value && listening != null) {
            info.writeText(McpUsb.info(listening, settings.token(), usb.nonce()))
        } else {
            info.delete()
        }
        return info
    }

    /**
     * Answers one HTTP request: `/mcp` only, with the bearer token, then [McpRpc]'s own rules
     * (method, content type, Accept, JSON-RPC).
     */
    fun handle(req: HttpRequest): HttpResponse {
        if (req.path.substringBefore('?') != McpRpc.PATH) {
            return McpRpc.transportError(404, "Not found: ${req.path}")
        }
        val given = req.header("authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()
        val token = settings.token()
        if (given == null || !MessageDigest.isEqual(given.toByteArray(), token.toByteArray())) {
            return McpRpc.transportError(
                401,
                if (given == null) "Missing bearer token" else "Invalid bearer token",
                mapOf("WWW-Authenticate" to "Bearer realm=\"hana\""),
            )
        }
        return rpc.handle(req)
    }

    /**
     * Pairs with the relay gateway at [url] using the one-time [code] shown there: the gateway
     * answers with this phone's device id, secret and public address, which are saved.
     */
    suspend fun pairRelay(url: String, code: String) {
        val gateway = RelayGateway.parse(url)
        val body = buildJsonObject {
            put("code", code.trim())
            put("device", Build.MODEL ?: "Android")
        }.toString()
        try {
            val answer = post(gateway.pairUrl, body, null)
            val deviceId = answer.string("device_id")
            val secret = answer.string("secret")
            val address = answer.string("address")
            relay.savePairing(gateway.base, deviceId, address, secret)
            _relayState.value = relayStateOf()
        } catch (e: Exception) {
            _relayState.value = RelayState.Failed(e.message ?: e::class.simpleName.orEmpty())
            throw e
        }
    }

    /**
     * Ends the pairing: tells the gateway (a gateway that cannot be reached does not keep the
     * phone paired) and forgets the secret.
     */
    suspend fun unpairRelay() {
        val cfg = relay.config.value
        val secret = relay.secret()
        if (cfg.paired && secret != null) {
            runCatching {
                post(RelayGateway.parse(cfg.gateway).unpairUrl, buildJsonObject { put("device_id", cfg.deviceId) }.toString(), secret)
            }.onFailure { Log.w(TAG, "relay gateway did not confirm the unpairing", it) }
        }
        relay.clear()
        _relayState.value = RelayState.Unpaired
    }

    private fun relayStateOf(): RelayState {
        val cfg = relay.config.value
        return if (cfg.paired) RelayState.Paired(cfg.gateway, cfg.address) else RelayState.Unpaired
    }

    private suspend fun post(url: String, body: String, secret: String?): JsonObject = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url)
            .apply { secret?.let { header("Authorization", "Bearer $it") } }
            .post(body.toRequestBody(JSON))
            .build()
        http.newCall(request).execute().use { resp ->
            val text = resp.body.string()
            val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
            if (!resp.isSuccessful) {
                val msg = (obj?.get("error") as? JsonPrimitive)?.contentOrNull ?: "HTTP ${resp.code}"
                throw IllegalStateException("Relay gateway refused: $msg")
            }
            obj ?: JsonObject(emptyMap())
        }
    }

    private fun JsonObject.string(key: String): String =
        (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("Relay gateway answer lacks $key")

    companion object {
        private const val TAG = "HanaMcp"
        const val VERSION = "0.2.0"
        const val DEFAULT_PORT = 8765
        const val SERVICE_CLASS = "com.dradedex.agent.mcp.McpService"
        const val ACTION_USB_ON = "com.dradedex.agent.action.MCP_USB_ON"
        const val ACTION_USB_OFF = "com.dradedex.agent.action.MCP_USB_OFF"
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private val json = Json { ignoreUnknownKeys = true }

        /** This phone's IPv4 addresses on its networks (not loopback), for callers on the same network. */
        fun addresses(): List<String> =
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .mapNotNull { it.hostAddress }
    }
}
