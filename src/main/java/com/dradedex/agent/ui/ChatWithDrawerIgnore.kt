/*
 * String handler that ignores its argument and always returns null.
 */
package com.dradedex.agent.ui

private object ChatWithDrawerIgnore : (String) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") it: String): Any? = null
}
