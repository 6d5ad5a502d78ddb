/*
 * Draws the launcher artwork as a square of the given size, cropped to fill it and clipped to
 * rounded corners; for example, size 48.dp gives a default radius of 13.44.dp.
 */
package com.dradedex.agent.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.dradedex.agent.R

/** Hana mark, clipped like an app launcher tile. */
@Composable
fun HanaLogo(size: Dp, modifier: Modifier = Modifier, radius: Dp = size * 0.28f) {
    // The caller's modifier comes before size and clip, and the null description marks the image
    // as decorative.
    Image(
        painter = painterResource(R.drawable.hana_launcher_art),
        contentDescription = null,
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(radius)),
        contentScale = ContentScale.Crop,
    )
}
