/*
 * Declares one compile-time string constant, shared as a fixed identifier.
 */
package com.dradedex.agent.core.general

const val VIEW_USER_SCREEN = "view_user_screen"
