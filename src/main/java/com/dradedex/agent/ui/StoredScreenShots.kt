/*
 * Loads a conversation's user-screen record and thumbnail on the IO dispatcher, caching the pair
 * in an LRU of 24 entries shared by all instances.
 */
package com.dradedex.agent.ui

import android.content.Context
import android.util.LruCache

import com.dradedex.agent.HanaApp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Production loader: user-screen files via the app graph + a small LRU. */
private class StoredScreenShots(private val context: Context) : ScreenShots {

  override suspend fun load(conversationId: String, id: String): ShownScreen? =
    withContext(Dispatchers.IO) {
      val key = "$conversationId/$id"
      cache[key]?.let { return@withContext it }
      val files = (context.applicationContext as HanaApp).userScreens
      // A missing record returns null and is not cached, so the next call looks it up again.
      val screen = files.screen(conversationId, id) ?: return@withContext null
      val image =
        if (screen.blocked) null
        else files.image(conversationId, id)?.let { screenThumbnail(it) }
      // Results with a null image, whether blocked or without an image file, are still cached.
      ShownScreen(screen, image).also { cache.put(key, it) }
    }

  companion object {
    val cache = LruCache<String, ShownScreen>(24)
  }
}
