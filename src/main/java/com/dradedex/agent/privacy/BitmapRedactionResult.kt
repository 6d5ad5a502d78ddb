/*
 * Pairs a bitmap with its redaction regions and whether it was modified.
 */
package com.dradedex.agent.privacy

import android.graphics.Bitmap
import com.dradedex.agent.core.security.RedactionRegion

data class BitmapRedactionResult(
    val bitmap: Bitmap,
    val regions: List<RedactionRegion>,
    val modified: Boolean,
)
