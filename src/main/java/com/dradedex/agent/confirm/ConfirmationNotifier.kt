package com.dradedex.agent.confirm

import android.content.Context
import android.content.pm.PackageManager
import com.dradedex.agent.core.risk.IrrevAction

/** Names shown when the agent asks the person about an app. */
object ConfirmationNotifier {
    /** The app's label as the launcher shows it, or the package name when it is not installed. */
    fun appLabel(context: Context, packageName: String): String = try {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    } catch (e: PackageManager.NameNotFoundException) {
        packageName
    }
}

/** Words for the irreversible action a confirmation is about. */
object ConfirmationCopy {
    fun actionLabel(action: IrrevAction): String = when (action) {
        IrrevAction.send -> "send"
        IrrevAction.pay -> "pay"
        IrrevAction.delete -> "delete"
        IrrevAction.order -> "place the order"
        IrrevAction.submit -> "submit"
        IrrevAction.other -> "continue"
    }
}
