/*
 * Draws the dedicated browser screen: a start page when the browser has no page, otherwise the
 * page bar, an optional login banner, the embedded page view with its ask overlay and ask bar, the
 * toolbar, a more sheet, and a modal for page dialogs. State comes from the browser's flows,
 * collected as Compose state, and user actions call back into the browser. Browser calls that
 * return a message string have it shown as a toast. A host is made for each browser and activity
 * pair, opened while the screen is composed, told on each lifecycle start, and closed on dispose.
 * The page chat hears every URL change.
 */
package com.dradedex.agent.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dradedex.agent.R
import com.dradedex.agent.browser.BrowserFavorites
import com.dradedex.agent.browser.PageAskMode
import com.dradedex.agent.browser.SiteFace
import com.dradedex.agent.browser.SiteLooks
import com.dradedex.agent.browser.StartPageModel
import com.dradedex.agent.browser.UserBrowser
import com.dradedex.agent.core.cap.web.WebUrlPolicy
import com.dradedex.agent.core.uistate.PageDialog
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.ui.components.PageBackground

/**
 * 전용 페이지 화면 — 페이지가 없으면 시작 화면을, 있으면 페이지와 그 도구 모음·더보기 시트를 그리고, 페이지 대화창을 띄운다.
 */
@Composable
fun BrowserScreen(
    browser: UserBrowser,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Each collected flow recomposes the whole screen when it emits, so every value below is read
    // fresh on that pass.
    val page by browser.page.collectAsState()
    val dialogGate by browser.dialog.collectAsState()
    val surfaceNotice by browser.notice.collectAsState()
    val registryEntries by browser.sites.entries.collectAsState()
    val recentEntries by browser.recent.entries.collectAsState()
    val favoriteEdits by browser.favorites.edits.collectAsState()
    val faceOverrides by browser.looks.entries.collectAsState()
    // Null when the context chain holds no Activity; the host and the close call below both handle
    // that case.
    val activity = remember(context) { context.findActivity() }
    var moreOpen by rememberSaveable { mutableStateOf(false) }
    // The lambda is rebuilt only when the face overrides change, so anything keyed on
    // faceOverrides picks up new site names.
    val face: (String) -> SiteFace = remember(faceOverrides) {
        { host -> SiteLooks.faceOf(host, faceOverrides, browser.looks::request) }
    }
    val favorites = remember(favoriteEdits, registryEntries) {
        BrowserFavorites.combine(favoriteEdits, registryEntries)
    }
    // Keyed on faceOverrides as well as the entries, because row names come from face and a new
    // override must relabel existing rows.
    val rows = remember(recentEntries, faceOverrides) {
        StartPageModel.recentRows(recentEntries) { face(it).name }
    }
    val toast: (String) -> Unit = remember(context) {
        { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    }
    val chatScope = rememberCoroutineScope()
    // 페이지에 묶인 채팅 — 주소가 바뀔 때마다 알린다(PageChat.onPage)
    val chat = remember(browser) { PageChat(context.applicationContext, browser, chatScope) }
    val currentUrl = page?.url
    // Runs once per distinct URL, including null when the page closes, so chat.onPage sees both
    // opening and leaving.
    LaunchedEffect(currentUrl) { chat.onPage(currentUrl) }

    // 실제 창(Activity)이 있으면 거기에, 없으면 애플리케이션 컨텍스트로 호스트를 만든다.
    val place = remember(browser, activity) { browser.newHost(activity ?: context.applicationContext) }
    // 화면에 있는 동안 호스트를 열어 두고, 수명 주기가 시작될 때마다 알린다.
    val hostLifecycle = LocalLifecycleOwner.current.lifecycle
    // If browser, place or lifecycle change, the old onDispose closes the old host before the new
    // one is opened. addObserver replays events up to the current state, so an already started
    // lifecycle calls hostStarted right away.
    DisposableEffect(browser, place, hostLifecycle) {
        browser.openHost(place)
        val bringUp = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) browser.hostStarted(place)
        }
        hostLifecycle.addObserver(bringUp)
        onDispose {
            hostLifecycle.removeObserver(bringUp)
            // The flag is true only during a configuration change of a real activity; without an
            // activity it is false.
            browser.closeHost(place, activity?.isChangingConfigurations == true)
        }
    }

    // 페이지가 열린 동안만 시스템 뒤로가기를 브라우저가 받는다.
    BackHandler(enabled = page != null) { browser.systemBack() }

    // 알림은 토스트로 띄운 뒤 바로 소비한다.
    LaunchedEffect(surfaceNotice) {
        // The effect is keyed on the notice value, so clearing it after the toast lets a later
        // notice fire the effect again.
        surfaceNotice?.let {
            toast(it)
            browser.noticeShown()
        }
    }

    PageBackground {
        val current = page
        if (current == null) {
            // 시작 화면에서는 더보기 시트를 닫아 둔다.
            LaunchedEffect(Unit) { moreOpen = false }
            BrowserStart(
                favorites = favorites,
                recent = rows,
                face = face,
                onBack = onBack,
                onSubmit = { input -> browser.submit(input)?.let(toast) },
                onOpen = { url -> browser.open(url)?.let(toast) },
                onJump = { site -> browser.openFavorite(site)?.let(toast) },
                onRemoveFavorite = { site ->
                    browser.favorites.remove(site.host)
                    toast(tr(R.string.browser_removed, face(site.host).name))
                },
                undeliverable = { toast(BROWSER_ADD_HINT) },
                onForgetRecent = ClearRecentPages(browser.recent),
            )
        } else {
            // A URL with no host gives null, which leaves the bar without a face and the more
            // sheet without a site or favorite state.
            val host = WebUrlPolicy.host(current.url)
            // Gated only when the page names a login target and the site registry does not show
            // that target as logged in.
            val gated = current.loginFor != null && !BrowserFavorites.loggedIn(registryEntries, current.loginFor)
            Column(Modifier.fillMaxSize()) {
                BrowserPageBar(
                    page = current,
                    face = host?.let(face),
                    onClose = ClosePageButton(browser),
                    onSubmit = { input -> browser.submit(input)?.let(toast) },
                    onStop = StopPage(browser),
                    onHome = browser::goHome,
                )
                // 로그인되지 않은 사이트의 로그인 페이지면 안내 띠를 보인다.
                if (gated) LoginBanner(desktop = current.desktop, onLogin = browser::openLogin)
                // weight(1f) gives the page whatever height the bars, banner and ask bar leave.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // 컨테이너 뷰를 호스트에 붙이고, 뷰가 풀릴 때 뗀다.
                    AndroidView(
                        modifier = Modifier.fillMaxSize().testTag("browser-page"),
                        factory = { ctx ->
                            PageFrame(
                                context = ctx,
                                onAskPage = chat::askPage,
                                // 선택한 글을 읽어 와 채팅으로 묻는다.
                                onAskSelection = { done -> browser.readSelection { text -> done(); if (text != null) chat.askAbout(text) } },
                            ).also { browser.setContainer(place, it) }
                        },
                        onRelease = { browser.setContainer(place, null) },
                    )
                    // Without a host the raw URL serves as the label; the title seeds the favicon.
                    PageAskOverlay(chat, faviconLabel = if (host == null) current.url else face(host).name, faviconSeed = current.title)
                }
                // 묻기 바는 로그인 페이지 위에서는 숨기고, 키보드 위로 올라간다.
                if (chat.mode == PageAskMode.Bar && current.loginFor == null) PageAskBar(chat, Modifier.imePadding())
                BrowserToolbar(
                    page = current,
                    onBack = browser::systemBack,
                    onForward = GoForward(browser),
                    onReload = ReloadPageButton(browser),
                    onShare = { share(context, current.url, current.title)?.let(toast) },
                    onMore = { moreOpen = true },
                )
            }

            // The favorite flag is computed from the merged favorites at composition time. For
            // onDesktop, the toast reads current.desktop from before the flip, so a desktop page
            // shows the switched-to-mobile message.
            if (moreOpen) BrowserMoreSheet(
                host = host?.let(face),
                site = host,
                favorite = host != null && BrowserFavorites.contains(favorites, host),
                desktop = current.desktop,
                onDismiss = { moreOpen = false },
                onFind = browser::findInPage,
                onCopy = {
                    val clipboard = context.getSystemService(ClipboardManager::class.java)
                    clipboard?.setPrimaryClip(ClipData.newPlainText(current.title.ifBlank { current.url }, current.url))
                    toast(tr(R.string.browser_link_copied))
                },
                onOutside = { openOutside(context, current.url)?.let(toast) },
                onToggleFavorite = {
                    if (host != null) {
                        // Checks the same merged list the sheet's flag used, so the toggle follows
                        // what the user saw.
                        if (BrowserFavorites.contains(favorites, host)) {
                            browser.favorites.remove(host)
                            toast(tr(R.string.browser_unfavorited))
                        } else {
                            browser.favorites.add(host)
                            toast(tr(R.string.browser_favorited))
                        }
                    }
                },
                onDesktop = {
                    browser.desktop = !current.desktop
                    toast(if (current.desktop) tr(R.string.browser_switched_mobile) else tr(R.string.browser_switched_desktop))
                },
            )
        }
    }

    // 페이지의 alert/confirm/prompt/beforeunload 대화창 — 답은 브라우저로 돌려준다.
    dialogGate?.let { gate ->
        PageDialogBox(gate) { confirmed, values -> browser.answerDialog(confirmed, values) }
    }
}

/** 페이지 대화창 — 메시지, (alert 외) 취소 버튼, (prompt) 입력칸. beforeunload는 제목과 빈 본문을 나가기 안내로 채운다. */
@Composable
private fun PageDialogBox(gate: PageDialog, answer: (confirmed: Boolean, values: String?) -> Unit) {
    // Keyed on the gate, so each new dialog starts from its own default text, or empty when it has
    // none, instead of keeping the last input.
    val inputText = androidx.compose.runtime.remember(gate) { mutableStateOf(gate.defaultText ?: "") }
    // The dialog kind is matched as a plain string; only "beforeunload", "prompt" and "alert"
    // change the layout.
    val beforeUnload = gate.kind == "beforeunload"
    // Tapping outside or pressing back answers the same as cancel: false with no value.
    AlertDialog(
        onDismissRequest = { answer(false, null) },
        title = { Text(if (beforeUnload) tr(R.string.browser_leave_q) else tr(R.string.browser_page_says)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank message is hidden, and only for beforeunload is a fixed leave body shown
                // in its place.
                if (gate.message.isNotBlank()) Text(gate.message)
                if (beforeUnload && gate.message.isBlank()) {
                    // 본문 없이 온 나가기 문의
                    Text(tr(R.string.browser_leave_body))
                }
                // Only prompts get an input field, and only the confirm button of a prompt sends
                // its text; every other answer carries null.
                if (gate.kind == "prompt") {
                    TextField(value = inputText.value, onValueChange = { inputText.value = it }, singleLine = true)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                answer(true, if (gate.kind == "prompt") inputText.value else null)
            }) {
                with(PageDialogButtonLabel(beforeUnload)) { Label() }
            }
        },
        dismissButton = if (gate.kind == "alert") null else ({
            // Alerts have no cancel button, so they close only by confirm or by dismissal.
            TextButton(onClick = { answer(false, null) }) { Text(tr(R.string.browser_cancellation)) }
        }),
    )
}

/**
 * Walks the baseContext chain through wrappers and returns the first Activity; a chain that ends
 * in a plain Context gives null.
 */
fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

/**
 * Sends the URL as plain text through a system chooser, adding the title as subject and title only
 * when it is not blank. It returns null on success or a message for the caller's toast when no app
 * can take it.
 */
private fun share(context: Context, url: String, title: String): String? {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, url)
        if (title.isNotBlank()) {
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TITLE, title)
        }
    }
    return try {
        // The chooser gets a null title, so the system supplies its own heading.
        context.startActivity(Intent.createChooser(intent, null))
        null
    } catch (_: ActivityNotFoundException) {
        tr(R.string.browser_no_share_app)
    }
}

// 다른 브라우저로 연다 — 받을 앱이 없으면 안내 문구를 돌려준다.
private fun openOutside(context: Context, url: String): String? {
    // CATEGORY_BROWSABLE limits the match to activities that accept links opened from a browser.
    return try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE),
        )
        null
    } catch (_: ActivityNotFoundException) {
        tr(R.string.browser_no_other_browser)
    }
}
