package com.dradedex.agent.browser

import android.content.Context
import android.view.ViewGroup

/**
 * The places that show the user's page: each browser screen opens a [Host] while it is shown
 * and gives it the container the page is drawn in. The newest open host shows the page.
 */
class PageHosts {
    /** One screen's place for the page, made over [context] (its activity when there is one). */
    class Host internal constructor(val context: Context) {
        @Volatile var container: ViewGroup? = null
            internal set
        @Volatile var started: Boolean = false
            internal set
    }

    private val open = ArrayList<Host>()

    fun newHost(context: Context): Host = Host(context)

    fun open(host: Host) = synchronized(this) { if (host !in open) open += host }

    fun started(host: Host) { host.started = true }

    /** Closes [host]; the page stays alive for the next host when [rebuilding] (a configuration change). */
    fun close(host: Host, rebuilding: Boolean): Boolean = synchronized(this) {
        open -= host
        host.container = null
        host.started = false
        rebuilding || open.isNotEmpty()
    }

    fun setContainer(host: Host, container: ViewGroup?) { host.container = container }

    /** The host that shows the page now. */
    val current: Host? get() = synchronized(this) { open.lastOrNull() }
}
