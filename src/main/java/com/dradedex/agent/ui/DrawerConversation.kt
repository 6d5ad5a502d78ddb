/*
 * Holds one drawer row's labels and flags. Time, pinned and site default to an empty string, false
 * and null.
 */
package com.dradedex.agent.ui

data class DrawerConversation(
    val id: String?,
    val title: String,
    val subtitle: String,
    val running: Boolean,
    val current: Boolean,
    val enabled: Boolean,
    val time: String = "",
    val pinned: Boolean = false,
    val site: String? = null,
)
