package com.dradedex.agent.core.shell

import java.security.MessageDigest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Pure rules for the helper handoff: the shell commands and scripts that start the
 * helper, and the admissibility check applied to whatever reaches Hana's receiver.
 * Kept apart from the transport and receiver so both the quoting and the security
 * decision can be unit tested.
 */
object HelperHandoff {

    /** The `shell` uid every accepted call must come from. */
    const val SHELL_UID = 2000

    /** The entry class `app_process` runs inside the helper process. */
    const val HELPER_CLASS = "com.dradedex.agent.shell.HelperMain"

    /** The method name of the handoff call. */
    const val METHOD_ATTACH = "attach"

    /** Bundle keys used by the handoff. */
    const val KEY_BINDER = "binder"
    const val KEY_TOKEN = "token"
    const val KEY_REASON = "reason"
    const val KEY_ACCEPTED = "accepted"
    const val KEY_NONCE = "nonce"
    const val KEY_UID = "uid"
    const val KEY_PID = "pid"
    const val KEY_APK = "apk"
    const val KEY_NEXT = "next"
    const val KEY_RESTORED_AT = "restoredAt"
    const val KEY_RESTORES = "restores"
    const val KEY_GAVE_UP_AT = "restoreGaveUpAt"

    /** File name of the USB start script. */
    const val USB_SCRIPT = "usb-start.sh"

    /**
     * Used by usbCommand. For example, "/storage/emulated/0/Download/usb-start.sh" is shown as
     * "/sdcard/Download/usb-start.sh"; other paths are shown unchanged.
     */
    private const val PRIMARY_STORAGE = "/storage/emulated/0/"

    /** The authority of the helper's content provider. */
    fun authority(packageName: String): String = "$packageName.helper"

    /** The helper process name. */
    fun processName(packageName: String): String = "$packageName:helper"

    /**
     * The command Hana writes into the debugging connection. It reads the nonce from
     * `stdin` (nothing secret on argv), pipes it into the helper started in its own
     * session, and then blocks in `read` so the connection stays open.
     */
    fun command(apkPath: String, packageName: String, appUid: Int, certPin: String): String {
        // The escaped `$n` reaches the shell as a variable, so the nonce comes only from the first
        // stdin line. `setsid` in a backgrounded subshell detaches the helper, and the trailing
        // `read _` holds the connection open.
        return "read n; (echo \"\$n\" | CLASSPATH=${quote(apkPath)} setsid app_process /system/bin " +
            "--nice-name=${quote(processName(packageName))} $HELPER_CLASS " +
            "${quote(packageName)} $appUid ${quote(certPin)} >/dev/null 2>&1 &); read _"
    }

    /** The nonce line [command] reads from `stdin`. */
    fun stdinLine(nonce: String): ByteArray = "$nonce\n".toByteArray()

    /**
     * The command to run from a computer over USB; paths on primary storage are
     * shown under `/sdcard/`.
     */
    fun usbCommand(scriptPath: String): String =
        "adb shell sh ${if (scriptPath.startsWith(PRIMARY_STORAGE)) "/sdcard/${scriptPath.removePrefix(PRIMARY_STORAGE)}" else scriptPath}"

    /**
     * The script that starts the helper when run as `shell` from a computer over USB.
     * It carries every value the start needs, refuses to run as any other uid or when
     * the APK has moved, and reports whether the helper came up.
     */
    fun usbScript(
        apkPath: String,
        packageName: String,
        appUid: Int,
        certPin: String,
        nonce: String,
        scriptPath: String,
    ): String {
        // The same name goes to both `--nice-name` and `pidof`, so the check after `sleep 2` looks
        // for exactly the process this script started.
        val name = processName(packageName)
        // Shown both in the header comment and in the refusal message.
        val command = usbCommand(scriptPath)
        // Unlike [command], this script holds the nonce itself. `${'$'}n` produces a literal `$n`
        // for the shell rather than a Kotlin template.
        return """
            |#!/system/bin/sh
            |# Written by Hana. Starts Hana's phone helper from a computer: $command
            |if [ "$(id -u)" != "$SHELL_UID" ]; then
            |  echo "Run this from a computer over USB: $command"
            |  exit 1
            |fi
            |if [ ! -f ${quote(apkPath)} ]; then
            |  echo "Hana was updated or reinstalled. Open Hana once, then run this command again."
            |  exit 1
            |fi
            |n=${quote(nonce)}
            |(echo "${'$'}n" | CLASSPATH=${quote(apkPath)} nohup setsid app_process /system/bin --nice-name=${quote(name)} $HELPER_CLASS ${quote(packageName)} $appUid ${quote(certPin)} >/dev/null 2>&1 &)
            |sleep 2
            |if pidof ${quote(name)} >/dev/null 2>&1; then
            |  echo "Hana helper starting... Open Hana to confirm phone control is ready."
            |  echo "It keeps running after you unplug the cable. After a phone restart, run this command again."
            |else
            |  echo "Hana helper did not start. Open Hana once, then run this command again."
            |  exit 1
            |fi
            |""".trimMargin()
    }

    /** Whether a helper is present, re-evaluated on every emission of either flow. */
    fun usbScriptWrites(helper: Flow<Any?>, resets: Flow<Int>): Flow<Boolean> =
        combine(helper, resets) { current, _ -> current != null }

    /**
     * The content of the USB script file: the [usbStub] while the helper is
     * [connected], otherwise the full [usbScript]. The pin and nonce are only
     * produced when the full script is written.
     */
    fun usbFile(
        connected: Boolean,
        apkPath: String,
        packageName: String,
        appUid: Int,
        certPin: () -> String,
        nonce: () -> String,
        scriptPath: String,
    ): String =
        if (connected) usbStub(packageName, scriptPath)
        else usbScript(apkPath, packageName, appUid, certPin(), nonce(), scriptPath)

    /** A script without start code that only reports whether the helper is running. */
    fun usbStub(packageName: String, scriptPath: String): String {
        // Holds no APK path, pin or nonce. It can only report on a helper that is already running.
        val name = processName(packageName)
        val command = usbCommand(scriptPath)
        return """
            |#!/system/bin/sh
            |# Written by Hana. The phone helper is connected, so this file holds no start code.
            |if pidof ${quote(name)} >/dev/null 2>&1; then
            |  echo "Hana helper is already running. Nothing to do."
            |else
            |  echo "Hana helper is not running. Open Hana once, then run this command again: $command"
            |  exit 1
            |fi
            |""".trimMargin()
    }

    /**
     * The sorted, comma-separated SHA-256 hex digests of the signing certificates,
     * or null when there are none.
     */
    fun certPin(certs: List<ByteArray>?): String? =
        certs?.takeIf { it.isNotEmpty() }
            ?.map { MessageDigest.getInstance("SHA-256").digest(it).joinToString("") { b -> "%02x".format(b) } }
            ?.sorted()
            ?.joinToString(",")

    /**
     * Wraps the value in single quotes and turns each embedded quote into `'\''`. For example,
     * it's becomes 'it'\''s', so no value can end the quoting early.
     */
    private fun quote(s: String): String = "'" + s.replace("'", "'\\''") + "'"

    enum class Reject { NotShell, IdMismatch, StaleApk, NoBinder, BadNonce, BinderElsewhere }

    /**
     * Returns why a handoff call is refused, or null when it is accepted. The caller
     * must be `shell`, the reported ids must match the caller, the helper must run
     * the current APK, and the call must carry a binder.
     */
    fun check(
        callingUid: Int,
        callingPid: Int,
        reportedUid: Int,
        reportedPid: Int,
        helperApk: String?,
        appApk: String,
        hasBinder: Boolean,
    ): Reject? = when {
        // The uid is checked first, so a call from outside `shell` is always NotShell, whatever
        // ids it reports.
        callingUid != SHELL_UID -> Reject.NotShell
        // Reported ids must equal the Binder caller's own ids, not just both be `shell`.
        reportedUid != callingUid || reportedPid != callingPid -> Reject.IdMismatch
        else -> when {
            // A null helperApk never equals appApk, so it also counts as StaleApk. The binder is
            // checked only once the APK matches.
            helperApk != appApk -> Reject.StaleApk
            !hasBinder -> Reject.NoBinder
            else -> null
        }
    }
}
