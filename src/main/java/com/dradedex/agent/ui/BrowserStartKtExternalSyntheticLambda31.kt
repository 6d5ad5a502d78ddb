package com.dradedex.agent.ui

import androidx.compose.runtime.Composer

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
) : (Any?, Any?) -> Any? {

    /**
     * Compose passes the Composer and an Int of changed flags here. Any other argument types throw
     * ClassCastException. The captured values, including all three flag words, are forwarded
     * unchanged.
     */
    override fun invoke(composer: Any?, force: Any?): Any? =
        browserStartContent(
            list, otherList, transform, action, handler, otherHandler, thirdHandler, fourthHandler,
            otherAction, thirdAction, timeMs, changedFlags, changedFlags1, defaultFlags,
            composer as Composer, force as Int,
        )
}
