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
         * sha256. The asset is made by build/android-prep.sh (busybox-static for arm64, packed
         * deterministically); changing what it packs means updating these figures.
         */
        fun bundled(context: Context): RuntimeBundle = RuntimeBundle(
            version = "1.35.0-789d1bd940af",
            sha256 = "789d1bd940afaf8c8476790714af7bb2eaf6582d5f2fe57384c619f61d0078a1",
            maxBytes = 1_846_585L,
            maxEntries = 71,
            open = { context.assets.open("runtime/rootfs.tar.xz") },
        )
    }
}
