package com.dradedex.agent.settings

import com.dradedex.agent.core.oauth.DeviceChallenge
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** A device code to show: the code, the page to enter it on, and when it expires. */
data class DevicePrompt(val userCode: String, val openUrl: String, val expiresAtMs: Long) {
    companion object {
        fun of(c: DeviceChallenge) = DevicePrompt(c.userCode, c.openUrl, c.expiresAtMs)
    }
}

/** How an account sign-in for [target] ended: the saved provider's id, or why it failed. */
data class AccountOutcome(val target: SignInTarget, val providerId: String?, val failure: String?)

/**
 * The account sign-in under way (one at a time): ChatGPT, xAI or OpenRouter. ChatGPT sign-in asks
 * for [requestBackgroundSignIn] (a foreground service keeps the process while the user is in the
 * browser) and keeps its failures for diagnostics.
 */
class ChatGptSignIns(
    private val scope: CoroutineScope,
    private val requestBackgroundSignIn: () -> Unit = {},
    private val logFailure: (String, Throwable?) -> Unit = { _, _ -> },
) {
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running.asStateFlow()

    private val _prompt = MutableStateFlow<DevicePrompt?>(null)
    val prompt: StateFlow<DevicePrompt?> = _prompt.asStateFlow()

    private val _outcome = MutableStateFlow<AccountOutcome?>(null)
    val outcome: StateFlow<AccountOutcome?> = _outcome.asStateFlow()

    @Volatile var target: SignInTarget = SignInTarget.None
        private set

    /** The device code the running sign-in shows, or null. */
    val devicePrompt: DevicePrompt? get() = _prompt.value

    /** The foreground notice's text while signing in; null uses the default. */
    @Volatile var noticeTitle: String? = null
        private set
    @Volatile var noticeBody: String? = null
        private set

    /** The last ChatGPT sign-in failure, and the last failure of the account behind it. */
    @Volatile var lastFailure: ChatGptSignInFailureRecord? = null
        private set
    @Volatile var lastAccountFailure: ChatGptSignInFailureRecord? = null
        private set

    private var job: Job? = null

    /**
     * Starts [work] for [target] unless a sign-in runs; [work] publishes device codes through its
     * argument and returns the id of the provider it saved. False when one was already running.
     */
    @Synchronized
    fun start(
        target: SignInTarget,
        title: String? = null,
        body: String? = null,
        work: suspend (publish: (DevicePrompt) -> Unit) -> String,
    ): Boolean {
        if (_running.value) return false
        this.target = target
        noticeTitle = title
        noticeBody = body
        _prompt.value = null
        _outcome.value = null
        _running.value = true
        if (target == SignInTarget.ChatGpt) requestBackgroundSignIn()
        job = scope.launch {
            val result = runCatching { work { _prompt.value = it } }
            val failure = result.exceptionOrNull()
            // The sign-in has ended before its outcome is shown, so consuming it resets the target.
            val outcome = if (failure is CancellationException) {
                AccountOutcome(target, null, "cancelled")
            } else if (failure != null) {
                val record = ChatGptSignInFailureRecord(
                    System.currentTimeMillis(),
                    failure.javaClass.simpleName,
                    (failure as? com.dradedex.agent.core.oauth.OAuthException)?.code,
                    failure.message.orEmpty(),
                )
                if (target == SignInTarget.ChatGpt) lastFailure = record else lastAccountFailure = record
                logFailure("$target sign-in failed", failure)
                AccountOutcome(target, null, failure.message ?: failure.javaClass.simpleName)
            } else {
                AccountOutcome(target, result.getOrNull(), null)
            }
            _prompt.value = null
            _running.value = false
            _outcome.value = outcome
        }
        return true
    }

    fun cancel() {
        job?.cancel()
    }

    /** Clears [o] once shown. */
    fun consumeOutcome(o: AccountOutcome) {
        _outcome.compareAndSet(o, null)
        if (_outcome.value == null && !_running.value) target = SignInTarget.None
    }
}
