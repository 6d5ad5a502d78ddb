package com.dradedex.agent.device

import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager
import android.view.KeyCharacterMap
import android.view.KeyEvent
import com.dradedex.agent.core.device.DeviceAccess
import com.dradedex.agent.core.device.DeviceResult
import com.dradedex.agent.settings.DeviceAccessSettings
import com.dradedex.agent.settings.KeystoreKeyCipher
import com.dradedex.agent.shell.IHanaShell
import kotlinx.coroutines.delay

/**
 * The phone's screen and lock for remote callers: read from the power and keyguard services,
 * changed through the shell helper ([shell]) by key presses and a swipe on the main display, with
 * the credential kept in [settings]. Nothing is done unless remote access is on.
 */
class AndroidDeviceAccess(
    context: Context,
    private val settings: DeviceAccessSettings,
    private val shell: () -> IHanaShell?,
) : DeviceAccess {

    constructor(context: Context, shell: () -> IHanaShell?) :
        this(context, DeviceAccessSettings(context.applicationContext, KeystoreKeyCipher(KEY_ALIAS)), shell)

    private val app = context.applicationContext

    override suspend fun state(): DeviceResult = read()

    override suspend fun wake(): DeviceResult {
        val now = read()
        if (!now.remoteAllowed) return now.copy(ok = false, error = ERROR_NOT_ALLOWED)
        val helper = shell() ?: return now.copy(ok = false, error = ERROR_NO_SHELL)
        if (!now.screenOn) {
            runCatching { helper.injectKey(MAIN_DISPLAY, KeyEvent.KEYCODE_WAKEUP) }
            delay(SETTLE_MS)
        }
        val after = read()
        return if (after.screenOn) after else after.copy(ok = false, error = ERROR_STILL_OFF)
    }

    override suspend fun unlock(): DeviceResult {
        val woken = wake()
        if (!woken.ok) return woken
        if (!woken.locked) return woken
        val helper = shell() ?: return woken.copy(ok = false, error = ERROR_NO_SHELL)
        val (_, secret) = settings.credential() ?: return woken.copy(ok = false, error = ERROR_NO_CREDENTIAL)
        try {
            val metrics = app.resources.displayMetrics
            val x = metrics.widthPixels / 2
            // Swipe up from near the bottom to bring up the credential entry.
            helper.swipe(MAIN_DISPLAY, intArrayOf(x, x), intArrayOf(metrics.heightPixels * 9 / 10, metrics.heightPixels / 3), SWIPE_MS)
            delay(SETTLE_MS)
            val keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
            for (c in secret) {
                val events = keys.getEvents(charArrayOf(c))
                // A key code alone can't hold shift: a shifted character is typed with `input text`.
                if (events?.any { it.metaState != 0 } == true) {
                    helper.runCommand(MAIN_DISPLAY, "input -d $MAIN_DISPLAY text '${if (c == '\'') "'\\''" else c}'")
                } else events
                    ?.filter { it.action == KeyEvent.ACTION_DOWN && !KeyEvent.isModifierKey(it.keyCode) }
                    ?.forEach { helper.injectKey(MAIN_DISPLAY, it.keyCode) }
            }
            helper.injectKey(MAIN_DISPLAY, KeyEvent.KEYCODE_ENTER)
        } catch (e: Exception) {
            return read().copy(ok = false, error = ERROR_NO_SHELL)
        } finally {
            secret.fill('\u0000')
        }
        delay(SETTLE_MS)
        val after = read()
        if (after.locked) {
            // The phone did not take the credential: stop using it until a new one is saved.
            settings.block()
            return after.copy(ok = false, error = ERROR_REFUSED)
        }
        return after
    }

    private fun read(): DeviceResult {
        val power = app.getSystemService(PowerManager::class.java)
        val keyguard = app.getSystemService(KeyguardManager::class.java)
        return DeviceResult(
            screenOn = power?.isInteractive ?: false,
            locked = keyguard?.isKeyguardLocked ?: false,
            remoteAllowed = settings.config.value.enabled,
        )
    }

    companion object {
        const val KEY_ALIAS = "hana-device-access"
        private const val MAIN_DISPLAY = 0
        private const val SETTLE_MS = 600L
        private const val SWIPE_MS = 250L
        const val ERROR_NOT_ALLOWED = "remote wake and unlock are off on the phone"
        const val ERROR_NO_SHELL = "the phone's shell helper is not connected"
        const val ERROR_STILL_OFF = "the screen did not turn on"
        const val ERROR_NO_CREDENTIAL = "no usable unlock credential is saved on the phone"
        const val ERROR_REFUSED = "the phone did not accept the saved credential"
    }
}
