package com.dradedex.agent.cap.phone.shell

/**
 * The key an app's audio state is kept under: the package name for the main user, or
 * `package@user` for a copy of the app in another user (a work profile or a cloned app).
 */
object AppAudioKey {
    private const val SEP = '@'

    fun of(packageName: String, user: Int?): String = if (user == null) packageName else "$packageName$SEP$user"

    /** The package and user of [key]; null when the key is empty or its user part is not a number. */
    fun parse(key: String): Pair<String, Int?>? {
        val at = key.lastIndexOf(SEP)
        if (at < 0) return key.takeIf { it.isNotEmpty() }?.let { it to null }
        val pkg = key.substring(0, at)
        val user = key.substring(at + 1).toIntOrNull()?.takeIf { it >= 0 } ?: return null
        return if (pkg.isEmpty()) null else pkg to user
    }
}
