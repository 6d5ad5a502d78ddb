package com.dradedex.agent.cap.phone.setup

import android.content.Context
import android.content.pm.PackageManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Process
import com.dradedex.agent.cap.phone.shell.HelperHub
import com.dradedex.agent.cap.phone.shell.ShellCommandRunner
import com.dradedex.agent.cap.phone.shell.adb.AdbConnection
import com.dradedex.agent.cap.phone.shell.adb.AdbPairing
import com.dradedex.agent.cap.phone.shell.adb.AndroidAdb
import com.dradedex.agent.core.shell.BuiltinShellControl
import com.dradedex.agent.core.shell.BuiltinShellFailure
import com.dradedex.agent.core.shell.BuiltinShellStatus
import com.dradedex.agent.core.shell.HelperHandoff
import com.dradedex.agent.core.shell.PairingDiscovery
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Keeps the built-in shell up: connects to the phone's Wireless debugging (adbd) with the app's
 * ADB key, starts the helper there ([HelperHandoff.command]) and waits for it to hand itself back
 * to the [hub]. [consent] says whether the user allowed bringing it back on its own.
 */
class BuiltinShellManager(
    context: Context,
    private val hub: HelperHub,
    private val consent: () -> Boolean,
) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val engine = Engine()

    /** The endpoints tried last, newest first, for diagnostics. */
    val lastConnectCandidates: List<String>
        get() = prefs.getString(KEY_CANDIDATES, null)?.split(',')?.filter { it.isNotEmpty() }.orEmpty()

    /** Commands over a fresh debugging connection, as recovery needs them. */
    val commandRunner = ShellCommandRunner { command ->
        val address = endpoint() ?: return@ShellCommandRunner null
        withContext(Dispatchers.IO) {
            runCatching {
                AdbConnection.connect(address, AndroidAdb.keyPair(app), KEY_NAME, TIMEOUT_MS).use {
                    String(it.shell(command, null).readAll())
                }
            }.getOrNull()
        }
    }

    /** Follows the hub: a handed-back helper is Running; a lost one is brought back if consented. */
    fun start() {
        scope.launch {
            hub.shell.collect { shell ->
                if (shell != null) engine.setStatus(BuiltinShellStatus.Running)
                else if (engine.status.value == BuiltinShellStatus.Running) {
                    engine.setStatus(BuiltinShellStatus.Idle)
                    if (consent()) need()
                }
            }
        }
    }

    /** Someone needs the shell: connect unless it is up or on its way. */
    fun need() {
        val s = engine.status.value
        if (s == BuiltinShellStatus.Running || s == BuiltinShellStatus.Connecting || s == BuiltinShellStatus.Pairing) return
        engine.retry()
    }

    /** The Wireless debugging connect endpoint: the one the user gave or discovery found. */
    private fun endpoint(): InetSocketAddress? {
        val s = prefs.getString(KEY_ENDPOINT, null) ?: return null
        val host = s.substringBeforeLast(':')
        val port = s.substringAfterLast(':').toIntOrNull() ?: return null
        return InetSocketAddress(host, port)
    }

    /** Points the manager at a connect endpoint (from discovery, or the port the user gave). */
    fun rememberEndpoint(host: String, port: Int) {
        val value = "$host:$port"
        val tried = (listOf(value) + lastConnectCandidates.filter { it != value }).take(MAX_CANDIDATES)
        prefs.edit().putString(KEY_ENDPOINT, value).putString(KEY_CANDIDATES, tried.joinToString(",")).apply()
    }

    /** The engine the setup and pairing screens drive. */
    inner class Engine : BuiltinShellControl {
        private val _status = MutableStateFlow<BuiltinShellStatus>(
            if (prefs.contains(KEY_ENDPOINT)) BuiltinShellStatus.Idle else BuiltinShellStatus.NotPaired,
        )
        override val status: StateFlow<BuiltinShellStatus> = _status.asStateFlow()

        private val _discovery = MutableStateFlow<PairingDiscovery>(PairingDiscovery.Off)
        override val pairingDiscovery: StateFlow<PairingDiscovery> = _discovery.asStateFlow()

        /** What went wrong last, for diagnostics. */
        @Volatile
        var lastError: String? = null
            private set

        /** The connection the helper was started on; its `read _` keeps it open. */
        @Volatile
        private var connection: AdbConnection? = null
        private var attempt: Job? = null
        private var listener: NsdManager.DiscoveryListener? = null
        private var connectListener: NsdManager.DiscoveryListener? = null

        internal fun setStatus(s: BuiltinShellStatus) {
            _status.value = s
        }

        private fun fail(reason: BuiltinShellFailure, why: String) {
            lastError = why
            _status.value = BuiltinShellStatus.Failed(reason)
        }

        /**
         * Pairs the app's ADB key with Wireless debugging's pairing service (code as the SPAKE2
         * password over TLS); the device's GUID it answers names its connect service. Connects
         * at once when that endpoint is known.
         */
        override suspend fun startPairing(code: String, port: Int?) {
            val pairPort = port ?: (_discovery.value as? PairingDiscovery.Found)?.port
                ?: return fail(BuiltinShellFailure.Unreachable, "no pairing port")
            _status.value = BuiltinShellStatus.Pairing
            val guid = try {
                withContext(Dispatchers.IO) {
                    AdbPairing.pair(InetSocketAddress(InetAddress.getLoopbackAddress(), pairPort), code, AndroidAdb.keyPair(app), KEY_NAME, TIMEOUT_MS)
                }
            } catch (e: AdbPairing.WrongCode) {
                return fail(BuiltinShellFailure.WrongCode, "pairing code refused")
            } catch (e: java.io.IOException) {
                return fail(BuiltinShellFailure.Unreachable, "pair $pairPort: ${e.message}")
            } catch (e: Exception) {
                return fail(BuiltinShellFailure.Refused, "pair $pairPort: $e")
            }
            prefs.edit().putString(KEY_GUID, guid).commit()
            lastError = null
            _status.value = BuiltinShellStatus.Idle
            if (endpoint() != null) retry()
        }

        override fun startDiscovery() {
            if (listener != null) return
            val nsd = app.getSystemService(NsdManager::class.java) ?: return
            _discovery.value = PairingDiscovery.Searching
            val l = object : NsdManager.DiscoveryListener {
                override fun onServiceFound(info: NsdServiceInfo) {
                    @Suppress("DEPRECATION")
                    runCatching {
                        nsd.resolveService(info, object : NsdManager.ResolveListener {
                            override fun onServiceResolved(r: NsdServiceInfo) {
                                _discovery.value = PairingDiscovery.Found(r.port)
                            }
                            override fun onResolveFailed(r: NsdServiceInfo, errorCode: Int) {}
                        })
                    }
                }
                override fun onServiceLost(info: NsdServiceInfo) {
                    _discovery.value = PairingDiscovery.Searching
                }
                override fun onDiscoveryStarted(serviceType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                    _discovery.value = PairingDiscovery.Off
                }
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            }
            listener = l
            runCatching { nsd.discoverServices(PAIRING_SERVICE, NsdManager.PROTOCOL_DNS_SD, l) }
                .onFailure { listener = null; _discovery.value = PairingDiscovery.Off }
            if (connectListener == null) connectListener = discoverConnect(nsd)
        }

        /** The connect service named by the paired device's GUID gives the endpoint to connect to. */
        private fun discoverConnect(nsd: NsdManager): NsdManager.DiscoveryListener? {
            val l = object : NsdManager.DiscoveryListener {
                override fun onServiceFound(info: NsdServiceInfo) {
                    val guid = prefs.getString(KEY_GUID, null)
                    if (guid != null && info.serviceName != guid) return
                    @Suppress("DEPRECATION")
                    runCatching {
                        nsd.resolveService(info, object : NsdManager.ResolveListener {
                            override fun onServiceResolved(r: NsdServiceInfo) {
                                @Suppress("DEPRECATION")
                                rememberEndpoint(r.host?.hostAddress ?: return, r.port)
                                if (_status.value == BuiltinShellStatus.Idle) retry()
                            }
                            override fun onResolveFailed(r: NsdServiceInfo, errorCode: Int) {}
                        })
                    }
                }
                override fun onServiceLost(info: NsdServiceInfo) {}
                override fun onDiscoveryStarted(serviceType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            }
            return runCatching { nsd.discoverServices(CONNECT_SERVICE, NsdManager.PROTOCOL_DNS_SD, l) }.map { l }.getOrNull()
        }

        override fun stopDiscovery() {
            val l = listener
            listener = null
            if (l != null) runCatching { app.getSystemService(NsdManager::class.java)?.stopServiceDiscovery(l) }
            connectListener?.let { c -> runCatching { app.getSystemService(NsdManager::class.java)?.stopServiceDiscovery(c) } }
            connectListener = null
            _discovery.value = PairingDiscovery.Off
        }

        /** Forgets the endpoint and closes the helper's connection: NotPaired until paired again. */
        @Synchronized
        fun forget() {
            attempt?.cancel()
            connection?.close()
            connection = null
            prefs.edit().remove(KEY_ENDPOINT).remove(KEY_CANDIDATES).remove(KEY_GUID).commit()
            hub.drop()
            lastError = null
            _status.value = BuiltinShellStatus.NotPaired
        }

        /** Connects and starts the helper; Running once it hands itself back. */
        @Synchronized
        override fun retry() {
            if (attempt?.isActive == true) return
            attempt = scope.launch { connectAndStart() }
        }

        private suspend fun connectAndStart() {
            val address = endpoint() ?: return fail(BuiltinShellFailure.Unreachable, "no Wireless debugging endpoint")
            _status.value = BuiltinShellStatus.Connecting
            connection?.close()
            val conn = try {
                AdbConnection.connect(address, AndroidAdb.keyPair(app), KEY_NAME, TIMEOUT_MS)
            } catch (e: java.io.IOException) {
                return fail(BuiltinShellFailure.Unreachable, "connect ${address.port}: ${e.message}")
            } catch (e: Exception) {
                return fail(BuiltinShellFailure.Refused, "connect ${address.port}: $e")
            }
            if (!currentCoroutineContext().isActive) {
                conn.close()
                return
            }
            try {
                val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val pin = HelperHandoff.certPin(info.signingInfo?.apkContentsSigners?.map { it.toByteArray() }) ?: NO_PIN
                val command = HelperHandoff.command(app.applicationInfo.sourceDir, app.packageName, Process.myUid(), pin)
                conn.shell(command, HelperHandoff.stdinLine(hub.nonce()))
                connection = conn
            } catch (e: Exception) {
                conn.close()
                return fail(BuiltinShellFailure.Refused, "helper start: $e")
            }
            val up = withTimeoutOrNull(HANDOFF_WAIT_MS) { hub.shell.first { it != null } }
            if (up == null) fail(BuiltinShellFailure.HelperNoShow, "helper did not hand itself back")
            else {
                lastError = null
                _status.value = BuiltinShellStatus.Running
            }
        }
    }

    private companion object {
        const val PREFS = "builtin_shell"
        const val KEY_ENDPOINT = "endpoint"
        const val KEY_CANDIDATES = "candidates"
        const val KEY_NAME = "hana@phone"
        const val PAIRING_SERVICE = "_adb-tls-pairing._tcp"
        const val CONNECT_SERVICE = "_adb-tls-connect._tcp"
        const val KEY_GUID = "device_guid"
        const val TIMEOUT_MS = 5_000
        const val HANDOFF_WAIT_MS = 10_000L
        const val MAX_CANDIDATES = 5
        /** Sent when the app has no signing certificate to pin; the helper then refuses to start. */
        const val NO_PIN = "none"
    }
}
