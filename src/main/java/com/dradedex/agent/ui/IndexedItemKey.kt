/*
 * Turns a (position, model) key function into an index-only key lookup over a fixed list.
 */
package com.dradedex.agent.ui

import com.dradedex.agent.settings.ModelOption

private class IndexedItemKey(
  private val key: (Int, ModelOption) -> Any,
  private val items: List<ModelOption>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
