package com.dradedex.agent.core.uistate

import com.dradedex.agent.core.access.AppAccessDenied
import com.dradedex.agent.core.visual.FrameGrid

/**
 * The phone screen as the agent may read it: [inner] behind the app access [appAccess]. Every
 * read first checks the app on screen and throws [AppAccessDenied] while access is unavailable,
 * while the user edits it ([editing]) or when the app is blocked.
 */
class AppAccessScreenPort(
    private val inner: ScreenPort,
    override val appAccess: AppAccessView,
    private val editing: () -> Boolean = { false },
) : ScreenPort by inner {

    override suspend fun checkAppAccess() {
        val access = appAccess.current()
        if (!access.available) {
            throw AppAccessDenied(AppAccessDenied.UNAVAILABLE, null, "app access settings are unreadable")
        }
        if (editing()) throw AppAccessDenied(AppAccessDenied.PROTECTED, null, "the user is editing app access")
        val pkg = inner.peek()?.packageName ?: return
        if (pkg in access.blocked) throw AppAccessDenied(AppAccessDenied.BLOCKED, pkg, "the app $pkg is blocked")
    }

    override suspend fun snapshot(): ScreenSnapshot {
        checkAppAccess()
        return inner.snapshot()
    }

    override suspend fun peek(): ScreenSnapshot? {
        checkAppAccess()
        return inner.peek()
    }

    override suspend fun screenshotPng(): ByteArray? {
        checkAppAccess()
        return inner.screenshotPng()
    }

    override suspend fun readVisibleText(): List<VisibleTextLine>? {
        checkAppAccess()
        return inner.readVisibleText()
    }

    override suspend fun frameGrid(): FrameGrid? {
        checkAppAccess()
        return inner.frameGrid()
    }
}
