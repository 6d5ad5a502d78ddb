package com.dradedex.agent.ui.theme

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/**
 * A compose rule whose host activity (ComponentActivity) is first made known to Robolectric's
 * package manager, as the app's manifest does not declare it.
 */
fun hostedComposeRule() = createComposeRule().let { compose ->
    compose to RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(
                ComponentName(context, ComponentActivity::class.java)
            )
        }
    }).around(compose)
}
