/*
 * Groups drawer rows into running, recent and pinned lists, with pinned defaulting to empty.
 */
package com.dradedex.agent.ui

data class DrawerSections(
    val running: List<DrawerConversation>,
    val recent: List<DrawerConversation>,
    val pinned: List<DrawerConversation> = emptyList(),
)
