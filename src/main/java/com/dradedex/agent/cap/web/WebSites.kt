package com.dradedex.agent.cap.web

import android.content.Context
import android.webkit.CookieManager
import java.io.File

/** The signed-in websites of the pages: the registry, signing out of one, logging out of all. */
object WebSites {
    @Volatile
    private var shared: SiteRegistry? = null

    /** The owner's registry, or one kept for the process over the same folder. */
    fun registry(context: Context): SiteRegistry =
        (context.applicationContext as? WebOwner)?.webSites
            ?: shared ?: synchronized(this) {
                shared ?: SiteRegistry(File(context.filesDir, "web")).also { shared = it }
            }

    fun login(context: Context): SiteLogins = SiteLogins(registry(context), CookieManager.getInstance())

    /** Drops every site's cookies and entries. */
    fun logoutAll(context: Context) {
        val cookies = CookieManager.getInstance()
        cookies.removeAllCookies(null)
        cookies.flush()
        registry(context).clear()
    }
}

/** Signs the pages out of one site: its cookies expire and its entry goes. */
class SiteLogins(private val registry: SiteRegistry, private val cookies: CookieManager) {
    fun logout(host: String) {
        for (url in listOf("https://$host", "http://$host")) {
            val names = cookies.getCookie(url).orEmpty().split(';')
                .map { it.substringBefore('=').trim() }.filter { it.isNotEmpty() }
            for (name in names) {
                cookies.setCookie(url, "$name=; Expires=Thu, 01 Jan 1970 00:00:00 GMT")
                var domain = host
                while (domain.contains('.')) {
                    cookies.setCookie(url, "$name=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Domain=$domain; Path=/")
                    domain = domain.substringAfter('.')
                }
            }
        }
        cookies.flush()
        registry.remove(host)
    }
}
