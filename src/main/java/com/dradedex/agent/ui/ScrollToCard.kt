/*
 * Scrolls the list to the item at index card, jumping without animation when motion is reduced.
 */
package com.dradedex.agent.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToCard(reduceMotion: Boolean, listState: LazyListState, card: Int) {
  if (reduceMotion) listState.scrollToItem(card) else listState.animateScrollToItem(card)
}
