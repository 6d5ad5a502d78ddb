/*
 * Computes a file's SHA-256 by streaming it in 64 KiB chunks and returns the digest as lowercase
 * hex, two characters per byte.
 */
package com.dradedex.agent.core.cap.sandbox

import java.io.File
import java.security.MessageDigest

object Sha256 {
  fun ofFile(f: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    f.inputStream().use { ins ->
      val buf = ByteArray(65536)
      while (true) { val n = ins.read(buf); if (n < 0) break; md.update(buf, 0, n) }
    }
    return md.digest().joinToString("") { "%02x".format(it) }
  }
}
