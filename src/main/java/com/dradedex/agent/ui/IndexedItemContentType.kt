package com.dradedex.agent.ui

import com.dradedex.agent.settings.ModelOption

/**
 * An out-of-range index throws rather than returning null.
 */
private class IndexedItemContentType(private val items: List<ModelOption>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // Index is only checked; items have no content type.
    items[index]
    return null
  }
}
