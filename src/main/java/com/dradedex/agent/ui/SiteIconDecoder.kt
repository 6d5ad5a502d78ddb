package com.dradedex.agent.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Decodes a site icon file off the UI thread. Null if the file is absent or corrupt. */
internal class SiteIconDecoder(private val file: File) {

  /**
   * Runs on the IO dispatcher because decoding reads the file from disk.
   */
  suspend fun decode(): ImageBitmap? = withContext(Dispatchers.IO) {
    // decodeFile gives null for an unreadable file; runCatching also turns any thrown error into
    // null.
    runCatching { BitmapFactory.decodeFile(file.path)?.asImageBitmap() }.getOrNull()
  }
}
