package com.dradedex.agent.cap.phone.a11y

import android.graphics.Rect
import com.dradedex.agent.core.uistate.UiWindowTree

/** One screen read: the element entries, a change hash, the visible texts,
 * whether a password field is present, whether an app window is shown, the
 * top package (nullable), the window trees, [anyAppWindow] (defaults to
 * [hasAppWindow]) and the [privacyMasks] rectangles. */
class ScreenRead(
    val entries: List<NodeEntry>,
    val hash: Long,
    val texts: List<String>,
    val passwordField: Boolean,
    val hasAppWindow: Boolean,
    val topPackage: String?,
    val windows: List<UiWindowTree> = emptyList(),
    val anyAppWindow: Boolean = hasAppWindow,
    val privacyMasks: List<Rect> = emptyList(),
)
