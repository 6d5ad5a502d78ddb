package com.dradedex.agent.ui

import androidx.compose.runtime.Composable
import com.dradedex.agent.browser.Favorite
import com.dradedex.agent.browser.RecentRow
import com.dradedex.agent.browser.SiteFace

/** Recomposition callback that re-invokes the browser start content with the arguments it captured. */
class BrowserStartKtExternalSyntheticLambda31(
    @JvmField val list: List<*>,
    @JvmField val otherList: List<*>,
    @JvmField val transform: Function1<*, *>,
    @JvmField val action: Function0<*>,
    @JvmField val handler: Function1<*, *>,
    @JvmField val otherHandler: Function1<*, *>,
    @JvmField val thirdHandler: Function1<*, *>,
    @JvmField val fourthHandler: Function1<*, *>,
    @JvmField val otherAction: Function0<*>,
    @JvmField val thirdAction: Function0<*>,
    @JvmField val timeMs: Long,
    @JvmField val changedFlags: Int,
    @JvmField val changedFlags1: Int,
    @JvmField val defaultFlags: Int,
) {

    /** Re-invokes the browser start content with the arguments it captured. */
    @Suppress("UNCHECKED_CAST")
    @Composable
    fun Content() = BrowserStart(
        list as List<Favorite>, otherList as List<RecentRow>, transform as (String) -> SiteFace, action as () -> Unit,
        handler as (String) -> Unit, otherHandler as (String) -> Unit, thirdHandler as (Favorite) -> Unit,
        fourthHandler as (Favorite) -> Unit, otherAction as () -> Unit, thirdAction as () -> Unit, timeMs,
    )
}
