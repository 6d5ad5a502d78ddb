package com.dradedex.agent.cap.phone.a11y

import android.content.Intent
import android.content.pm.PackageManager
import com.dradedex.agent.shell.IHanaShell

/** A launchable app's copy in another user (a work profile or a cloned app). */
data class AppCopy(val packageName: String, val userId: Int, val label: String)

/**
 * Reads which launchable apps also live in another user, from the shell helper's user list
 * ([IHanaShell.appCopyUsers]: `users` holds the other user ids, `u<id>` each user's packages).
 */
object AppCopyReader {
    /** The copies of [launchable] (package, label) apps; null when the helper gave no user list. */
    fun read(shell: IHanaShell, launchable: List<Pair<String, String>>): List<AppCopy>? {
        val result = shell.appCopyUsers() ?: return null
        val users = result.getIntArray("users") ?: return null
        val labels = launchable.toMap()
        return users.flatMap { user ->
            result.getStringArray("u$user").orEmpty()
                .mapNotNull { pkg -> labels[pkg]?.let { AppCopy(pkg, user, it) } }
        }
    }
}

/** Apps with a launcher entry as (package, label), this app left out, sorted by label. */
fun launchableApps(pm: PackageManager, ownPackage: String): List<Pair<String, String>> =
    pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
        .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
        .filter { it.first != ownPackage }
        .distinctBy { it.first }
        .sortedBy { it.second.lowercase() }
