/*
 * Forwards a full set of rank-row arguments straight to RankRow and adds no state or logic of its
 * own.
 */
package com.dradedex.agent.ui

import androidx.compose.runtime.Composable

/**
 * Recomposes [RankRow] with the arguments it was last called with.
 */
@Composable
internal fun RankRowRestart(
    label: String,
    isModel: Boolean,
    deleted: Boolean,
    color: Long,
    fraction: Float,
    tokens: Long,
    share: Double,
    dimmed: Boolean,
    selected: Boolean,
    onClick: (() -> Unit)?,
    tag: String,
) {
    // Each parameter is passed by name and unchanged, so the restarted row gets the same values as
    // the original call.
    RankRow(
        label = label,
        isModel = isModel,
        deleted = deleted,
        color = color,
        fraction = fraction,
        tokens = tokens,
        share = share,
        dimmed = dimmed,
        selected = selected,
        onClick = onClick,
        tag = tag,
    )
}
