/*
 * Holds one conversation's nullable id, running state, title and subtitle.
 */
package com.dradedex.agent.ui

data class CurrentConversation(val id: String?, val running: Boolean, val title: String, val subtitle: String)
