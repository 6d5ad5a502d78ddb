package com.dradedex.agent.task

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.dradedex.agent.chat.ConversationStore
import com.dradedex.agent.chat.CurrentChat
import com.dradedex.agent.core.agent.Turn
import com.dradedex.agent.settings.FeatureFlags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * External task creation API.
 *
 * Other Android apps / schedulers can send a broadcast with
 * `com.dradedex.agent.ACTION_CREATE_TASK` and extras:
 *  - `task`      (String, required)   — task description
 *  - `autoStart`  (Boolean, optional, default true) — launch immediately or queue
 *  - `source`     (String, optional)  — caller identifier for logging
 *
 * Security: gated by a settings switch and rate-limited to [RateLimiter.minIntervalMs] (1 minute default).
 */
object ExternalSchedule {

    const val TAG = "HanaExternalSchedule"
    const val ACTION_CREATE_TASK = "com.dradedex.agent.ACTION_CREATE_TASK"
    const val EXTRA_TASK = "task"
    const val EXTRA_AUTO_START = "autoStart"
    const val EXTRA_SOURCE = "source"

    /** Master switch for external broadcast tasks. */
    fun isEnabled(context: Context): Boolean =
        FeatureFlags.get(context).externalBroadcastEnabled()

    fun setEnabled(context: Context, enabled: Boolean) {
        FeatureFlags.get(context).setExternalBroadcastEnabled(enabled)
    }

    /**
     * Gate: check switch and rate limit, validate intent, dispatch to TaskService.
     * Must be called from BroadcastReceiver.onReceive.
     *
     * For ordered broadcasts, every rejection after the action check sets a result code
     * and a human-readable result data string so the sending app can programmatically
     * react (e.g. backoff, user-friendly error display).
     */
    fun handleBroadcast(receiver: BroadcastReceiver, context: Context, intent: Intent) {
        val actionExpected = ACTION_CREATE_TASK
        val action = intent.action
        if (action != null && action != actionExpected) {
            Log.d(TAG, "Ignoring intent with unmatched action: $action")
            return
        }

        // Master switch gate
        if (!isEnabled(context)) {
            Log.w(TAG, "External broadcast task rejected: external broadcast feature is disabled in settings")
            if (receiver.isOrderedBroadcast) {
                receiver.resultCode = 403
                receiver.resultData = "External task creation is disabled in settings"
            }
            return
        }

        // Rate limit gate — once per minute
        val now = System.currentTimeMillis()
        if (!RateLimiter.tryAcquire(now)) {
            Log.w(TAG, "External broadcast task rejected: rate limit exceeded (max 1 per minute)")
            if (receiver.isOrderedBroadcast) {
                receiver.resultCode = 429
                receiver.resultData = "Rate limit exceeded: only 1 task per minute is allowed"
            }
            return
        }

        val goal = intent.getStringExtra(EXTRA_TASK)
            ?: intent.getStringExtra("EXTRA_TASK")
            ?: intent.getStringExtra(Intent.EXTRA_TEXT)
        if (goal.isNullOrBlank()) {
            Log.w(TAG, "External broadcast task rejected: task description is empty")
            if (receiver.isOrderedBroadcast) {
                receiver.resultCode = 400
                receiver.resultData = "Missing or blank 'task' extra"
            }
            return
        }

        // Extract extras with safe fallbacks
        val autoStart = if (intent.hasExtra(EXTRA_AUTO_START)) {
            val boolStr = runCatching { intent.getStringExtra(EXTRA_AUTO_START) }.getOrNull()
            if (boolStr != null) {
                boolStr.equals("true", ignoreCase = true) || boolStr == "1"
            } else {
                intent.getBooleanExtra(EXTRA_AUTO_START, true)
            }
        } else true

        val source = intent.getStringExtra(EXTRA_SOURCE)?.takeIf { it.isNotBlank() } ?: "external"

        Log.i(TAG, "Accepted external broadcast task: source=$source, autoStart=$autoStart, task=$goal")

        // Perform execution
        // goAsync hands the result over to the pending result, so the receiver no longer reports
        // an ordered broadcast afterwards: the codes below go through the pending result.
        val ordered = receiver.isOrderedBroadcast
        val pending = runCatching { receiver.goAsync() }.getOrNull()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                executeTask(context.applicationContext, goal.trim(), autoStart, source)
                if (ordered) {
                    pending?.resultCode = 200
                    pending?.resultData = "Task accepted: autoStart=$autoStart"
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to dispatch external task", e)
                if (ordered) {
                    pending?.resultCode = 500
                    pending?.resultData = "Task dispatch failed: ${e.message}"
                }
            } finally {
                pending?.finish()
            }
        }
    }

    fun executeTask(context: Context, taskText: String, autoStart: Boolean, source: String) {
        val store = ConversationStore.shared(context)
        val id = store.newConversation()
        store.rename(id, "[$source] $taskText".take(40))
        store.setCurrent(CurrentChat.Open(id))

        if (autoStart) {
            // Start TaskService; on failure keep the task as a pending turn
            try {
                TaskService.start(context, taskText, id)
                Log.i(TAG, "Started external task in TaskService: id=$id, goal=$taskText")
            } catch (e: Exception) {
                Log.w(TAG, "Could not start TaskService directly, recording pending task in conversation", e)
                store.append(id, Turn(taskText, "\u5916\u90e8\u4efb\u52a1\u5df2\u767b\u8bb0\uff08\u5f85\u542f\u52a8\u670d\u52a1\uff09", "pending", "\u6765\u6e90: $source"))
            }
        } else {
            // Queue-only mode: append a pending turn
            store.append(id, Turn(taskText, "\u5916\u90e8\u7cfb\u7edf\u6d3e\u53d1\u5f85\u6267\u884c\u4efb\u52a1", "pending", "\u6765\u6e90: $source"))
            Log.i(TAG, "Created external task in conversation: id=$id, goal=$taskText")
        }
    }

    /** Rate-limiter state — thread-safe. */
    object RateLimiter {
        @Volatile private var lastAcceptedMs: Long = 0L
        @Volatile var minIntervalMs: Long = 60_000L

        /** Try to acquire permission. Returns true if the task should proceed. */
        @Synchronized
        fun tryAcquire(now: Long = System.currentTimeMillis()): Boolean {
            val elapsed = now - lastAcceptedMs
            if (elapsed < minIntervalMs) return false
            lastAcceptedMs = now
            return true
        }

        /** Reset rate limiter state. */
        @Synchronized
        fun reset() {
            lastAcceptedMs = 0L
        }

        /** Current lastAcceptedMs. */
        @Synchronized
        fun lastAcceptedTime(): Long = lastAcceptedMs
    }
}
