/*
 * Keeps one stored WeChat account connected: sync registers the channel with a ChannelGateway and
 * launches a coroutine that calls channel.pollOnce repeatedly, publishing progress through the
 * state flow. Inbound messages pass through the gateway's Route, which starts tasks with
 * TaskService or answers and cancels asks on the app's task state. QR login runs as startLogin,
 * then awaitLogin, which saves and enables the account, binds its owner and starts WechatService.
 * The fields registration and monitor are shared by sync, stop and restartMonitor, which
 * synchronize on this instance, and network changes call restartMonitor.
 */
package com.dradedex.agent.wechat

import android.content.Context
import android.content.Intent
import android.util.Log

import com.dradedex.agent.HanaApp
import com.dradedex.agent.core.action.ConfirmChoice
import com.dradedex.agent.core.net.NetProxy
import com.dradedex.agent.core.run.ChannelGateway
import com.dradedex.agent.core.run.ChannelPeer
import com.dradedex.agent.core.run.MemoryOwnerIdentity
import com.dradedex.agent.core.wechat.WechatAccount
import com.dradedex.agent.core.wechat.WechatApi
import com.dradedex.agent.core.wechat.WechatHttpException
import com.dradedex.agent.core.wechat.WechatQrStart
import com.dradedex.agent.task.TaskService

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.OkHttpClient

class WechatRuntime(
    private val context: Context,
    val store: WechatStore,
    client: OkHttpClient? = null,
) {
    /**
     * A SupervisorJob keeps one failed poll coroutine from cancelling the scope, and the IO
     * dispatcher suits the blocking HTTP calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A client passed in is used as it is, so these timeouts apply only to the client built here.
     */
    private val http = client ?: NetProxy.sharedClientBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()
    private val api = WechatApi(http, "0.2.0")
    private val owners = MemoryOwnerIdentity()
    /**
     * activePrompt reports the active ask of the run with the given id, or null when there is no
     * such run or ask.
     */
    private val gateway = ChannelGateway(
        owners = owners,
        activePrompt = { app.taskState.run(it)?.activeAsk },
        route = object : ChannelGateway.Route {
            override suspend fun newTask(peer: ChannelPeer, messageId: String, text: String) {
                TaskService.startChannel(context, peer, messageId, text)
            }
            override suspend fun answer(threadId: String, askId: String, text: String): Boolean =
                app.taskState.run(threadId)?.answerFromChannel(text, askId) == true
            override suspend fun confirm(threadId: String, askId: String, choice: ConfirmChoice): Boolean = false
            override suspend fun stop(runId: String) = TaskService.cancel(context, runId)
            override suspend fun cancelAsk(threadId: String) {
                // Does nothing unless the run exists and has an active ask, whose id is passed on
                // so only that ask is cancelled.
                app.taskState.run(threadId)?.let { run -> run.activeAsk?.askId?.let { run.cancelAsk(it) } }
            }
        },
    )
    val channel: WechatChannel = WechatChannel(store, api)
    private val network = WechatNetwork(context) { restartMonitor() }
    private var registration: AutoCloseable? = null
    private var monitor: Job? = null
    /**
     * Without a stored account the state starts as NeedsBinding; otherwise it is Off until sync
     * starts polling.
     */
    private val _state = MutableStateFlow(
        if (store.account() == null) WechatConnectionState.NeedsBinding else WechatConnectionState.Off,
    )
    val state: StateFlow<WechatConnectionState> = _state.asStateFlow()

    /**
     * The cast throws ClassCastException if the application context is not a HanaApp.
     */
    private val app: HanaApp
        get() = context.applicationContext as HanaApp

    /**
     * Only the id "wechat" resolves; every other id gives null.
     */
    fun channelFor(id: String): WechatChannel? = if (id == "wechat") channel else null

    fun acknowledge(messageId: String) {
        store.acknowledge(messageId)
    }

    /** Registers the channel and starts the poll loop when the account is bound and enabled. */
    @Synchronized
    fun sync(): Boolean {
        val account = store.account()
        // Returns false with no side effects beyond the state, which shows whether binding or only
        // enabling is missing.
        if (!store.enabled() || account == null) {
            _state.value = if (account == null) WechatConnectionState.NeedsBinding else WechatConnectionState.Off
            return false
        }
        // The gateway registration is made once and kept across later sync calls until stop; the
        // owner is bound before the gateway starts.
        if (registration == null) {
            owners.bind(ChannelPeer("wechat", account.ownerId, ""))
            registration = gateway.start(channel)
        }
        network.start()
        // A new loop is launched only when none is active, so repeated sync calls never run two
        // poll loops at once.
        if (monitor?.isActive != true) {
            _state.value = WechatConnectionState.Connecting
            monitor = scope.launch { monitorLoop() }
        }
        return true
    }

    @Synchronized
    fun stop() {
        // The loop is cancelled before the registration closes, so polling is not left running
        // without a registered channel.
        monitor?.cancel()
        monitor = null
        registration?.close()
        registration = null
        network.stop()
        _state.value = if (store.account() == null) WechatConnectionState.NeedsBinding else WechatConnectionState.Off
    }

    fun ensureRunning() {
        // Returns silently when disabled or unbound. Otherwise it shows Connecting before the
        // service starts, and a failed start is shown as Failed with the error message or, lacking
        // one, the class name.
        if (!store.enabled() || store.account() == null) return
        _state.value = WechatConnectionState.Connecting
        runCatching { context.startForegroundService(Intent(context, WechatService::class.java)) }
            .onFailure { error ->
                _state.value = WechatConnectionState.Failed(error.message ?: error::class.simpleName.orEmpty())
            }
    }

    fun setAutoConnect(enabled: Boolean) {
        // Throws IllegalStateException, so an unbound account can never be enabled.
        if (enabled && store.account() == null) error("Bind WeChat before enabling it")
        store.setEnabled(enabled)
        if (enabled) ensureRunning()
        else {
            context.stopService(Intent(context, WechatService::class.java))
            stop()
        }
    }

    suspend fun startLogin(): WechatQrStart = withContext(Dispatchers.IO) { api.startLogin() }

    /** Returns the account after persisting it, or null once the QR code expires or the caller is cancelled. */
    suspend fun awaitLogin(qrcode: String): WechatAccount? {
        // A blank key throws IllegalArgumentException before any request.
        require(qrcode.isNotBlank()) { "Missing QR code key" }
        while (currentCoroutineContext().isActive) {
            val status = withContext(Dispatchers.IO) { api.pollLogin(qrcode) }
            // When an account arrives, the previous owner is unbound first, so only the new owner
            // stays bound.
            status.account()?.let { account ->
                store.account()?.let { previous ->
                    owners.unbind(ChannelPeer("wechat", previous.ownerId, ""))
                }
                store.saveAccount(account)
                store.setEnabled(true)
                owners.bind(ChannelPeer("wechat", account.ownerId, ""))
                ensureRunning()
                return account
            }
            // "wait" polls again at once, unknown statuses wait one second, "expired" ends with
            // null, and "confirmed" without an account throws.
            when (status.status) {
                "wait" -> Unit
                "expired" -> return null
                "confirmed" -> error("Incomplete confirmed login response")
                else -> delay(1_000)
            }
        }
        // Reached only when the calling coroutine is no longer active.
        return null
    }

    fun clearAccount() {
        context.stopService(Intent(context, WechatService::class.java))
        // Unbinding must precede store.clear, because it needs the stored ownerId.
        store.account()?.let { owners.unbind(ChannelPeer("wechat", it.ownerId, "")) }
        stop()
        store.clear()
        _state.value = WechatConnectionState.NeedsBinding
    }

    @Synchronized
    private fun restartMonitor() {
        // Restarts only while registered and enabled, replacing any running loop with a fresh one.
        if (registration != null && store.enabled()) {
            monitor?.cancel()
            monitor = scope.launch { monitorLoop() }
        }
    }

    /** Polls until disabled or cancelled, backing off after failures; an auth failure drops the binding. */
    private suspend fun monitorLoop() {
        var failures = 0
        // The enabled flag is checked on every pass, so disabling ends the loop after the current
        // poll.
        while (currentCoroutineContext().isActive && store.enabled()) {
            try {
                channel.pollOnce()
                failures = 0
                _state.value = WechatConnectionState.Connected
            } catch (error: CancellationException) {
                throw error
            } catch (error: WechatHttpException) {
                // On 401 or 403 polling is disabled and the service stopped, but the stored
                // account is kept; the state asks for a new binding.
                if (error.httpCode == 401 || error.httpCode == 403) {
                    store.setEnabled(false)
                    _state.value = WechatConnectionState.NeedsBinding
                    context.stopService(Intent(context, WechatService::class.java))
                    return
                }
                _state.value = WechatConnectionState.Failed(error.message ?: "")
                // Any other HTTP error counts toward the backoff and is shown as Failed.
                failures++
                delay(backoff(failures))
            } catch (error: Exception) {
                failures++
                Log.w(TAG, "WeChat polling failed", error)
                _state.value = WechatConnectionState.Failed(error.message ?: error::class.simpleName.orEmpty())
                delay(backoff(failures))
            }
        }
    }

    /**
     * Waits 1 s after one failure, 2 s after two, 4 s after three, 8 s after four and 16 s after
     * five. From six failures on it waits 30 s, the cap, since 32 s exceeds it. The exponent is
     * capped at 5, so large failure counts cannot overflow the shift.
     */
    private fun backoff(failures: Int): Long = minOf(
        30_000L,
        1_000L * (1L shl (failures - 1).coerceAtMost(5)),
    )

    companion object {
        private const val TAG = "HanaWechat"
    }
}
