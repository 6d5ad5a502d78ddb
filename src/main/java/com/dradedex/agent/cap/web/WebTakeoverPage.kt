package com.dradedex.agent.cap.web

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import com.dradedex.agent.R

/**
 * The takeover page: the site named by [WebHandover.EXTRA_HOST] in a page the user works in
 * (signs in); Done notes the sign-in as the user's own and closes.
 */
open class WebTakeoverPage : ComponentActivity() {
    lateinit var host: String
        private set
    lateinit var page: WebView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val name = intent.getStringExtra(WebHandover.EXTRA_HOST)
        if (name.isNullOrBlank()) {
            finish()
            return
        }
        host = name
        page = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
        }
        val done = Button(this).apply {
            setText(R.string.done)
            setOnClickListener { done() }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(done, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(page, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        page.loadUrl(if ("://" in host) host else "https://$host/")
    }

    /** The user is done: the site counts as signed in by the user. */
    open fun done() {
        WebSites.registry(this).noteLogin(host.substringAfter("://").substringBefore('/'), byUser = true)
        setResult(RESULT_OK)
        finish()
    }
}
