/*
 * Content-type function that returns null for every conversation it is given.
 */
package com.dradedex.agent.ui

internal object ChatDrawerNoContentType : (DrawerConversation) -> Any? {
    override fun invoke(conversation: DrawerConversation): Any? = null
}
