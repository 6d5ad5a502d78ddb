package com.dradedex.agent.ui

import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap

/** In-memory cache of site icons, holding up to 64 entries. */
internal object SiteIcons {
    /**
     * Without a sizeOf override, 64 counts icons, not bytes; least-recently-used ones are evicted.
     */
    val cache = LruCache<String, ImageBitmap>(64)
}
