/*
 * Declares the history_read tool name as a shared compile-time constant.
 */
package com.dradedex.agent.core.general

const val HISTORY_READ = "history_read"
