package com.dradedex.agent.ui

import android.content.Context
import android.net.Uri
import android.util.LruCache
import android.util.Size

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.dradedex.agent.cap.sandbox.SandboxDirs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Production decode strategy: picked images come as thumbnails from the
 * content resolver; sent images re-decode the gated sandbox file at a
 * bounded size via [decodeSmall].
 */
internal class StoredAttachImages(private val context: Context) : AttachImages {

  override fun cached(image: AttachImage, px: Int): ImageBitmap? = cache["$image@$px"]

  override suspend fun load(image: AttachImage, px: Int): ImageBitmap? =
    withContext(Dispatchers.IO) {
      // The key includes px, so each requested size is decoded and cached on its own.
      val key = "$image@$px"
      cache[key]?.let { return@withContext it }
      val bitmap = runCatching {
        when (image) {
          is AttachImage.Picked ->
            context.contentResolver
              .loadThumbnail(Uri.parse(image.uri), Size(px, px), null)
              .asImageBitmap()
          is AttachImage.Sent -> sentBytes(image)?.let { decodeSmall(it, px) }
        }
      }.getOrNull()
      // Failures give null and are never cached, so a later call tries again.
      bitmap?.also { cache.put(key, it) }
    }

  /** Reads the sent file's bytes through the sandbox gate. */
  private fun sentBytes(image: AttachImage.Sent): ByteArray? {
    val relative = AttachFiles.relative(image.path) ?: return null
    val dirs = SandboxDirs(context)
    // Oversized files return null before any read, which keeps size within Int for toInt.
    return dirs.gate.openRead(dirs.workspace(image.conversationId), relative).use { file ->
      if (file.size > MAX_BYTES) null else file.read(0, file.size.toInt())
    }
  }

  /**
   * The cache lives in the companion, so all instances share it.
   */
  companion object {
    /** Source-byte ceiling. */
    const val MAX_BYTES = 40L * 1024 * 1024

    /** Decoded-pixel budget, in bytes. */
    val cache = object : LruCache<String, ImageBitmap>(24 * 1024 * 1024) {
      // Counts 4 bytes per pixel, so the 24 MiB budget holds six 1024x1024 bitmaps.
      override fun sizeOf(key: String, value: ImageBitmap): Int =
        value.width * value.height * 4
    }
  }
}
