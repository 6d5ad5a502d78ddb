package com.dradedex.agent.cap.phone.a11y

import android.app.AlertDialog
import android.view.WindowManager
import com.dradedex.agent.R
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.settings.AppAccessStore
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Asks the user, in a dialog over the screen (the accessibility service's overlay), whether the
 * screen of [appName] ([pkg]) may be shared. Allowing keeps the choice in [store]; true only then.
 */
suspend fun requestScreenShare(
    accessibility: ScreenAccessibility,
    store: AppAccessStore,
    pkg: String,
    appName: String,
): Boolean {
    val choice = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine { cont ->
            val dialog = AlertDialog.Builder(accessibility)
                .setTitle(appName)
                .setPositiveButton(tr(R.string.appaccess_allow, appName)) { _, _ -> if (cont.isActive) cont.resume(1) }
                .setNegativeButton(tr(R.string.appaccess_deny, appName)) { _, _ -> if (cont.isActive) cont.resume(0) }
                .setOnCancelListener { if (cont.isActive) cont.resume(0) }
                .create()
            dialog.window?.setType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY)
            cont.invokeOnCancellation { dialog.dismiss() }
            dialog.show()
        }
    }
    return applyShareChoice(choice, pkg, store)
}
