/*
 * Turns a list index into the content type of the item at that index.
 */
package com.dradedex.agent.ui

internal class ChatDrawerContentType11(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items.get(index))
}
