/*
 * Adapts a per-conversation content-type function into a lookup by list index; an index outside
 * items throws.
 */
package com.dradedex.agent.ui

internal class ChatDrawerItemContentType(
    private val contentType: (DrawerConversation) -> Any?,
    private val items: List<DrawerConversation>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
