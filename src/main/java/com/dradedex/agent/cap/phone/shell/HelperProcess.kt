package com.dradedex.agent.cap.phone.shell

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.util.Log
import com.dradedex.agent.core.shell.HelperHandoff

/**
 * The helper's entry, run by `app_process` as the `shell` uid (see [HelperHandoff.command]).
 * Arguments: the app's package name, its uid and its certificate pin; the nonce arrives on stdin.
 * It checks that the installed app is the one that started it, builds the [ShellHelper] and hands
 * its binder to the app's handoff provider, again whenever the app's process comes back.
 */
object HelperProcess {
    private const val TAG = "HanaHelper"

    /** How often the helper looks for a restarted app process to hand itself to again. */
    private const val RECHECK_MS = 5_000L

    @JvmStatic
    fun main(args: Array<String>) {
        require(args.size >= 3) { "usage: HelperMain <package> <uid> <certPin>" }
        val packageName = args[0]
        val appUid = args[1].toInt()
        val certPin = args[2]
        var nonce = readlnOrNull()?.trim().orEmpty()
        require(nonce.isNotEmpty()) { "no nonce on stdin" }
        check(Process.myUid() == HelperHandoff.SHELL_UID) { "the helper runs as shell only" }

        Looper.prepareMainLooper()
        val system = systemContext()
        val pm = system.packageManager
        val info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        check(info.applicationInfo?.uid == appUid) { "uid of $packageName changed" }
        val certs = info.signingInfo?.apkContentsSigners?.map { it.toByteArray() }
        check(HelperHandoff.certPin(certs) == certPin) { "$packageName is signed by someone else" }
        val apk = info.applicationInfo?.sourceDir

        val helper = ShellHelper(system)
        val handler = Handler(Looper.getMainLooper())
        var provider: IBinder? = null
        val attach = object : Runnable {
            override fun run() {
                // Hand over again only when there is no live provider connection (first start or
                // after the app's process died).
                if (provider?.isBinderAlive != true) {
                    runCatching { attach(packageName, apk, nonce, helper) }
                        .onSuccess { (binder, reply) ->
                            if (reply.getBoolean(HelperHandoff.KEY_ACCEPTED)) {
                                provider = binder
                                reply.getString(HelperHandoff.KEY_NEXT)?.let { nonce = it }
                            } else {
                                Log.w(TAG, "handoff refused: ${reply.getString(HelperHandoff.KEY_REASON)}")
                                // A refused nonce or a moved APK will not heal: leave.
                                if (reply.getString(HelperHandoff.KEY_REASON) != HelperHandoff.Reject.NoBinder.name) {
                                    System.exit(1)
                                }
                            }
                        }
                        .onFailure { Log.i(TAG, "app not reachable yet: $it") }
                }
                handler.postDelayed(this, RECHECK_MS)
            }
        }
        handler.post(attach)
        Looper.loop()
    }

    /** The system context of this process, through the hidden ActivityThread. */
    private fun systemContext(): Context {
        val at = Class.forName("android.app.ActivityThread")
        val thread = at.getMethod("systemMain").invoke(null)
        return at.getMethod("getSystemContext").invoke(thread) as Context
    }

    /**
     * Calls the app's handoff provider with the helper's binder, through the activity manager's
     * external-provider path the `content` shell command uses. Returns the provider binder and the
     * reply.
     */
    private fun attach(packageName: String, apk: String?, nonce: String, helper: ShellHelper): Pair<IBinder, Bundle> {
        val extras = Bundle().apply {
            putBinder(HelperHandoff.KEY_BINDER, helper)
            putString(HelperHandoff.KEY_NONCE, nonce)
            putInt(HelperHandoff.KEY_UID, Process.myUid())
            putInt(HelperHandoff.KEY_PID, Process.myPid())
            putString(HelperHandoff.KEY_APK, apk)
        }
        val authority = HelperHandoff.authority(packageName)
        val am = Class.forName("android.app.ActivityManager").getMethod("getService").invoke(null)!!
        val token = android.os.Binder()
        val get = am.javaClass.methods.first { it.name == "getContentProviderExternal" }
        val holder = when (get.parameterTypes.size) {
            4 -> get.invoke(am, authority, 0, token, "hana-helper")
            else -> get.invoke(am, authority, 0, token)
        } ?: error("no provider $authority")
        val provider = holder.javaClass.getField("provider").get(holder)!!
        val call = provider.javaClass.methods.first { it.name == "call" }
        val reply = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val source = Class.forName("android.content.AttributionSource")
                .getConstructor(Int::class.javaPrimitiveType, String::class.java, String::class.java)
                .newInstance(Process.myUid(), "com.android.shell", null)
            call.invoke(provider, source, authority, HelperHandoff.METHOD_ATTACH, null, extras)
        } else {
            call.invoke(provider, "com.android.shell", null, authority, HelperHandoff.METHOD_ATTACH, null, extras)
        } as Bundle
        val binder = (provider as android.os.IInterface).asBinder()
        return binder to reply
    }
}
