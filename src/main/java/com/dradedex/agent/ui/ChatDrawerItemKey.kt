/*
 * Turns a per-conversation Long key into a key lookup by list index over items.
 */
package com.dradedex.agent.ui

internal class ChatDrawerItemKey(
    private val key: (DrawerConversation) -> Long,
    private val items: List<DrawerConversation>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
