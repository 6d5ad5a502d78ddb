package com.dradedex.agent.ui

import androidx.compose.runtime.MutableState

/** Marks the More menu as closed. */
internal class MoreOpenCloser(private val moreOpen: MutableState<Boolean>) {
  /**
   * Nothing here suspends, and closing an already closed menu leaves it false.
   */
  suspend fun close() {
    moreOpen.value = false
  }
}
