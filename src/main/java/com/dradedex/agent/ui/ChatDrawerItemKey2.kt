/*
 * Turns a list index into the key of the item at that index.
 */
package com.dradedex.agent.ui

internal class ChatDrawerItemKey2(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items.get(index))
}
