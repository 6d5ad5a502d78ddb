package com.dradedex.agent.core.uistate

import com.dradedex.agent.core.cap.phone.resolveAppPackage
import com.dradedex.agent.core.tool.ArgError
import com.dradedex.agent.core.tool.ToolContext
import java.net.URI

/**
 * Where an approved payment happens, as the later steps name it: on a web page the site's host;
 * on the phone the package of the [app] argument (a package, or an app's name resolved through the
 * installed apps), or the package on screen when the name resolves to nothing.
 */
internal suspend fun confirmTarget(ctx: ToolContext, app: String): String {
    val snap = runCatching { ctx.session.peek() }.getOrNull() ?: ctx.lastSnapshot
    snap?.web?.url?.let { url -> runCatching { URI(url).host }.getOrNull()?.let { return it } }
    return try {
        resolveAppPackage(app, ctx)
    } catch (e: ArgError) {
        snap?.packageName ?: app
    }
}
