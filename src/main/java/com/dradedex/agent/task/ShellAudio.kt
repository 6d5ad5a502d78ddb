/*
 * Implements AudioPort by forwarding each call to the shell service: the key is parsed into a
 * package and an optional user, the user-scoped shell call is chosen when a user is present, and
 * any Throwable becomes a null or false result.
 */
package com.dradedex.agent.task

import com.dradedex.agent.cap.phone.shell.AppAudioKey
import com.dradedex.agent.shell.IHanaShell

// AudioPort backed by the shell service.
class ShellAudio(private val shell: IHanaShell) : AudioPort {

    override fun mode(packageName: String): String? = try {
        // A key that AppAudioKey.parse rejects yields null without calling the shell.
        val (pkg, user) = AppAudioKey.parse(packageName) ?: return null
        if (user == null) shell.getAudioMode(pkg) else shell.getAudioModeInUser(pkg, user)
    } catch (_: Throwable) {
        null
    }

    override fun mute(packageName: String): Boolean = try {
        val (pkg, user) = AppAudioKey.parse(packageName) ?: return false
        if (user == null) shell.setAudioMuted(pkg, true) else shell.setAudioMutedInUser(pkg, user, true)
    } catch (_: Throwable) {
        false
    }

    override fun setMode(packageName: String, mode: String): Boolean = try {
        // Unlike mute, an unparseable key here returns true without calling the shell.
        val (pkg, user) = AppAudioKey.parse(packageName) ?: return true
        if (user == null) shell.setAudioMode(pkg, mode) else shell.setAudioModeInUser(pkg, user, mode)
    } catch (_: Throwable) {
        false
    }
}
