package com.dradedex.agent.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.dradedex.agent.R
import com.dradedex.agent.i18n.tr

/** 로그인 페이지를 브라우저로 여는 Android 구현. */
internal class AndroidSignInBrowser(private val context: Context) : SignInBrowser {

    override fun open(url: String) {
        try {
            // NEW_TASK is needed when context is not an Activity. BROWSABLE limits targets to
            // link-openable activities.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: ActivityNotFoundException) {
            // 열 수 있는 브라우저가 없으면 안내만 띄운다.
            Toast.makeText(context, tr(R.string.chatgpt_no_browser), Toast.LENGTH_SHORT).show()
        }
    }

    override fun returnToApp() {
        // MainActivity를 앞으로 가져온다. 실패는 무시한다.
        runCatching {
            // REORDER_TO_FRONT raises an existing MainActivity instead of stacking a new one.
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                    ),
            )
        }
    }

    override fun page(failure: String?): String {
        // A null failure means success and shows the done message.
        val msg = failure ?: tr(R.string.chatgpt_page_done)
        // 앱의 런처 액티비티를 여는 intent: 링크.
        val launch = "intent:#Intent;action=android.intent.action.MAIN;" +
            "category=android.intent.category.LAUNCHER;package=${context.packageName};end"
        return SignInPage.html(tr(R.string.chatgpt_page_title), msg, tr(R.string.chatgpt_page_back), launch)
    }
}
