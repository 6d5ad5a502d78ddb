package com.dradedex.agent.cap.phone.shell

import android.content.Context
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log
import com.dradedex.agent.core.shell.HelperHandoff
import com.dradedex.agent.core.shell.HelperRestoreReport
import com.dradedex.agent.core.shell.RestoreWish
import com.dradedex.agent.shell.IHanaShell
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The one place the shell helper's binder arrives. The helper hands itself back through the
 * handoff provider ([handoff]); the hub checks the call, holds the helper as [shell] until its
 * binder dies, and keeps the helper's restore report in [restores].
 *
 * Each start carries a nonce ([nonce]); an accepted handoff is answered with the next one, which
 * the helper presents when it hands itself back to a restarted app process.
 */
class HelperHub(context: Context) {

    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val random = SecureRandom()

    private val _shell = MutableStateFlow<IHanaShell?>(null)
    /** The live helper, or null while none is handed back. */
    val shell: StateFlow<IHanaShell?> = _shell.asStateFlow()

    private val _restores = MutableStateFlow<HelperRestoreReport?>(null)
    /** The helper's last restore report, as it gave it with its handoff. */
    val restores: StateFlow<HelperRestoreReport?> = _restores.asStateFlow()

    private val _wish = MutableStateFlow(RestoreWish(capsule = false, busy = false, consent = false, accessibility = false))
    /** Whether the helper should be brought back when it drops, as the app last said. */
    val wish: StateFlow<RestoreWish> = _wish.asStateFlow()

    fun setWish(wish: RestoreWish) {
        _wish.value = wish
    }

    /** The nonce the next handoff must carry, minted and kept on first use. */
    @Synchronized
    fun nonce(): String = prefs.getString(KEY_NONCE, null) ?: rotate()

    @Synchronized
    private fun rotate(): String {
        val bytes = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        val next = bytes.joinToString("") { "%02x".format(it) }
        prefs.edit().putString(KEY_NONCE, next).commit()
        return next
    }

    /**
     * Handles one handoff call from [callingUid]/[callingPid] with the helper's [extras]. The reply
     * says whether it was accepted, why not, and on acceptance the next nonce.
     */
    fun handoff(callingUid: Int, callingPid: Int, extras: Bundle?): Bundle {
        val e = extras ?: Bundle.EMPTY
        val binder = e.getBinder(HelperHandoff.KEY_BINDER)
        val reject = HelperHandoff.check(
            callingUid = callingUid,
            callingPid = callingPid,
            reportedUid = e.getInt(HelperHandoff.KEY_UID, -1),
            reportedPid = e.getInt(HelperHandoff.KEY_PID, -1),
            helperApk = e.getString(HelperHandoff.KEY_APK),
            appApk = app.applicationInfo.sourceDir,
            hasBinder = binder != null,
        ) ?: synchronized(this) {
            if (e.getString(HelperHandoff.KEY_NONCE) != nonce()) HelperHandoff.Reject.BadNonce
            else if (!adopt(binder!!)) HelperHandoff.Reject.BinderElsewhere
            else null
        }
        val reply = Bundle()
        reply.putBoolean(HelperHandoff.KEY_ACCEPTED, reject == null)
        if (reject != null) {
            Log.w(TAG, "handoff refused: $reject")
            reply.putString(HelperHandoff.KEY_REASON, reject.name)
            return reply
        }
        _restores.value = HelperRestoreReport(
            lastRestoredAtMs = e.getLong(HelperHandoff.KEY_RESTORED_AT, 0L),
            recent = e.getInt(HelperHandoff.KEY_RESTORES, 0),
            gaveUpAtMs = e.getLong(HelperHandoff.KEY_GAVE_UP_AT, 0L),
        )
        reply.putString(HelperHandoff.KEY_NEXT, rotate())
        return reply
    }

    /** Takes [binder] as the helper unless it is already dead; the helper is dropped when it dies. */
    private fun adopt(binder: IBinder): Boolean {
        val helper = IHanaShell.Stub.asInterface(binder) ?: return false
        val death = object : IBinder.DeathRecipient {
            override fun binderDied() {
                _shell.compareAndSet(helper, null)
            }
        }
        try {
            binder.linkToDeath(death, 0)
        } catch (e: android.os.RemoteException) {
            return false
        }
        if (!binder.isBinderAlive) return false
        val old = _shell.value
        _shell.value = helper
        if (old != null && old !== helper) Log.i(TAG, "helper replaced")
        return true
    }

    /** Forgets the helper, as when the user unpairs; a new handoff brings one back. */
    fun drop() {
        _shell.value = null
    }

    /** Opens the devtools socket [name] through the helper; null without a helper or on failure. */
    fun openDevtoolsSocket(name: String): ParcelFileDescriptor? {
        val helper = _shell.value ?: return null
        return try {
            helper.openDevtoolsSocket(name)
        } catch (e: Exception) {
            Log.w(TAG, "devtools socket $name not opened", e)
            null
        }
    }

    private companion object {
        const val TAG = "HelperHub"
        const val PREFS = "helper_handoff"
        const val KEY_NONCE = "nonce"
        const val NONCE_BYTES = 16
    }
}
