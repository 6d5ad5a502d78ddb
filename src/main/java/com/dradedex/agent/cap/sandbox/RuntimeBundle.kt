package com.dradedex.agent.cap.sandbox

import android.content.Context
import java.io.InputStream

/**
 * Source of the bundled runtime rootfs archive, with its expected sha256 and
 * size and entry caps.
 */
class RuntimeBundle(
    val version: String,
    val sha256: String,
    val maxBytes: Long,
    /** Cap on tar entries during extraction. */
    val maxEntries: Int,
    val open: () -> InputStream,
) {
    companion object {
        /**
         * These figures describe the packaged asset; replacing it means updating sha256, maxBytes
         * and maxEntries together. The version suffix repeats the first twelve hex characters of
         * sha256.
         */
        fun bundled(context: Context): RuntimeBundle = RuntimeBundle(
            version = "3.22.7-225d11744c5b",
            sha256 = "225d11744c5b07d34522e3e5e5e4040bef760226ce9574c5bb34b802b9a79ab7",
            maxBytes = 227_409_341L,
            maxEntries = 4_238,
            open = { context.assets.open("runtime/rootfs.tar.xz") },
        )
    }
}
