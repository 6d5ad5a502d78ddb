package com.dradedex.agent.browser

import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dradedex.agent.cap.web.SiteRegistry
import com.dradedex.agent.cap.web.WebHandover
import com.dradedex.agent.cap.web.WebSites
import com.dradedex.agent.cap.web.WebTab
import com.dradedex.agent.core.cap.web.WebUrlPolicy
import com.dradedex.agent.core.uistate.PageDialog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.io.File
import java.net.URLEncoder

/**
 * The user's own browser: one page in a WebView shown by the browser screen's hosts, the start
 * page's favorites and recent pages, the sites' looks, and loans of the page to a task run.
 */
class UserBrowser(private val context: Context, dir: File) {
    /** The page shown: address, title, the site it asks to sign in to, and its state. */
    data class Page(
        val url: String,
        val title: String = "",
        val loginFor: String? = null,
        val desktop: Boolean = false,
        val loading: Boolean = true,
        val canGoBack: Boolean = false,
        val canGoForward: Boolean = false,
        /** Typed text finds in the page instead of opening an address. */
        val finding: Boolean = false,
    )

    private val _page = MutableStateFlow<Page?>(null)
    private val _dialog = MutableStateFlow<PageDialog?>(null)
    private val _notice = MutableStateFlow<String?>(null)
    private var pending: JsResult? = null
    private var view: WebView? = null

    val page: StateFlow<Page?> = _page.asStateFlow()
    val dialog: StateFlow<PageDialog?> = _dialog.asStateFlow()
    val notice: StateFlow<String?> = _notice.asStateFlow()

    val sites: SiteRegistry get() = WebSites.registry(context)
    val recent = RecentPages(File(dir, "recent.json"))
    val favorites = FavoriteEdits(File(dir, "favorites.json"))
    val looks = SiteLooks(File(dir, "icons"))
    val loans = PageLoans<WebTab>()
    private val hosts = PageHosts()

    /** The page presents itself as a desktop browser. */
    var desktop: Boolean
        get() = _page.value?.desktop == true
        set(on) {
            val current = _page.value ?: return
            view?.settings?.apply {
                userAgentString = if (on) DESKTOP_AGENT else null
                useWideViewPort = on
                loadWithOverviewMode = on
            }
            _page.value = current.copy(desktop = on)
            view?.reload()
        }

    // ── Hosts ───────────────────────────────────────────────────────────

    fun newHost(context: Context): PageHosts.Host = hosts.newHost(context)
    fun openHost(host: PageHosts.Host) = hosts.open(host)
    fun hostStarted(host: PageHosts.Host) = hosts.started(host)

    /** The screen went away; the page closes unless the screen is only being rebuilt. */
    fun closeHost(host: PageHosts.Host, changingConfigurations: Boolean) {
        if (!hosts.close(host, changingConfigurations)) {
            (view?.parent as? ViewGroup)?.removeView(view)
        }
    }

    /** [container] shows the page for [host] (null: it let go of its view). */
    fun setContainer(host: PageHosts.Host, container: ViewGroup?) {
        hosts.setContainer(host, container)
        val page = view ?: return
        (page.parent as? ViewGroup)?.takeIf { it !== container }?.removeView(page)
        if (container != null && page.parent == null) container.addView(page)
    }

    // ── Opening ─────────────────────────────────────────────────────────

    /** Opens typed [input]: an address, or a search for it (or a find on the page while finding). Null, or what to tell the user. */
    fun submit(input: String): String? {
        val text = input.trim()
        if (text.isEmpty()) return null
        val current = _page.value
        if (current?.finding == true) {
            view?.findAllAsync(text)
            return null
        }
        val address = WebUrlPolicy.addressOf(text)
        if (address != null) return open(address)
        val url = searchUrl() + URLEncoder.encode(text, "UTF-8")
        recent.note(RecentItem(url, text, null, search = true, openedAtMs = System.currentTimeMillis()))
        return load(url)
    }

    /** Opens [url]; null, or what to tell the user. */
    fun open(url: String): String? {
        val host = WebUrlPolicy.host(url) ?: return "Can't open $url"
        recent.note(RecentItem(url, "", host, search = false, openedAtMs = System.currentTimeMillis()))
        return load(url)
    }

    fun openFavorite(site: Favorite): String? = open("https://${site.host}/")

    private fun load(url: String): String? {
        val page = view ?: newView()
        _page.value = Page(url, desktop = _page.value?.desktop == true, loginFor = loginHost(url))
        page.loadUrl(url)
        hosts.current?.container?.let { if (page.parent == null) it.addView(page) }
        return null
    }

    private fun newView(): WebView {
        val context = hosts.current?.context ?: context
        return WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) = update(view, url, loading = true)
                override fun onPageFinished(view: WebView, url: String) = update(view, url, loading = false)
            }
            webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView, title: String?) {
                    _page.value = _page.value?.copy(title = title.orEmpty())
                }
                override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult) = ask("alert", message, null, result)
                override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult) = ask("confirm", message, null, result)
                override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String?, result: JsPromptResult) =
                    ask("prompt", message, defaultValue, result)
                override fun onJsBeforeUnload(view: WebView, url: String, message: String, result: JsResult) = ask("beforeunload", message, null, result)
            }
            setOnTouchListener { _, _ -> loans.touched(); false }
        }.also { view = it }
    }

    private fun update(view: WebView, url: String, loading: Boolean) {
        val current = _page.value ?: return
        _page.value = current.copy(
            url = url, loading = loading, loginFor = loginHost(url),
            canGoBack = view.canGoBack(), canGoForward = view.canGoForward(),
        )
        if (!loading) WebUrlPolicy.host(url)?.let { host ->
            recent.entries.value.firstOrNull { it.url == url && !it.search }?.let {
                recent.note(it.copy(title = current.title, openedAtMs = System.currentTimeMillis()))
            }
            looks.request(host)
        }
    }

    private fun ask(kind: String, message: String, defaultText: String?, result: JsResult): Boolean {
        pending?.cancel()
        pending = result
        _dialog.value = PageDialog(kind, message, defaultText)
        return true
    }

    /** The site a sign-in page at [url] is for, when it reads as one. */
    private fun loginHost(url: String): String? {
        val host = WebUrlPolicy.host(url) ?: return null
        val path = url.substringAfter(host).lowercase()
        return host.takeIf { LOGIN_WORDS.any { it in path } }
    }

    // ── The page's controls ─────────────────────────────────────────────

    fun back() { view?.takeIf { it.canGoBack() }?.goBack() }
    fun forward() { view?.takeIf { it.canGoForward() }?.goForward() }
    fun reload() { view?.reload() }
    fun stop() {
        view?.stopLoading()
        _page.value = _page.value?.copy(loading = false)
    }

    /** System back: a step back in the page, else the page closes. */
    fun systemBack() {
        val page = view
        if (_page.value?.finding == true) {
            page?.clearMatches()
            _page.value = _page.value?.copy(finding = false)
        } else if (page != null && page.canGoBack()) page.goBack() else closePage()
    }

    /** Closes the page, back to the start page. */
    fun closePage() {
        loans.end()
        pending?.cancel()
        pending = null
        _dialog.value = null
        view?.let { (it.parent as? ViewGroup)?.removeView(it); it.destroy() }
        view = null
        _page.value = null
    }

    fun goHome() = closePage()

    /** Typed text now finds in the page. */
    fun findInPage() {
        _page.value = _page.value?.copy(finding = true)
    }

    /** Opens the sign-in of the page's site on the takeover page. */
    fun openLogin() {
        val host = _page.value?.loginFor ?: return
        WebHandover.showLogin(context, host)
    }

    /** The user says he signed in to the page's site. */
    fun confirmLogin() {
        val host = _page.value?.loginFor ?: WebUrlPolicy.host(_page.value?.url) ?: return
        sites.noteLogin(host, byUser = true)
    }

    /** Reads the page's selected text; [done] gets null when nothing is selected. */
    fun readSelection(done: (String?) -> Unit) {
        val page = view ?: return done(null)
        page.evaluateJavascript("window.getSelection().toString()") { raw ->
            val text = runCatching { (Json.parseToJsonElement(raw) as? JsonPrimitive)?.contentOrNull }.getOrNull()
            done(text?.takeIf { it.isNotBlank() })
        }
    }

    /** Answers the page's open dialog. */
    fun answerDialog(confirmed: Boolean, value: String?) {
        val result = pending ?: return
        pending = null
        _dialog.value = null
        when {
            !confirmed -> result.cancel()
            result is JsPromptResult -> result.confirm(value.orEmpty())
            else -> result.confirm()
        }
    }

    fun tell(message: String) { _notice.value = message }

    fun noticeShown() { _notice.value = null }

    companion object {
        /** Setting of the search address (the query follows it). */
        const val SEARCH_PROPERTY = "hana.browser.search"
        private const val DEFAULT_SEARCH = "https://duckduckgo.com/?q="
        private const val DESKTOP_AGENT =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36"
        private val LOGIN_WORDS = listOf("login", "signin", "sign-in", "sign_in", "passport", "account/auth")

        fun searchUrl(): String = System.getProperty(SEARCH_PROPERTY)?.takeIf { it.isNotBlank() } ?: DEFAULT_SEARCH

        @Volatile private var instance: UserBrowser? = null

        /** The browser, when one was made. */
        fun existing(): UserBrowser? = instance

        /** The app's one browser. */
        fun of(context: Context): UserBrowser = instance ?: synchronized(this) {
            instance ?: UserBrowser(context.applicationContext, File(context.applicationContext.filesDir, "browser")).also { instance = it }
        }
    }
}
