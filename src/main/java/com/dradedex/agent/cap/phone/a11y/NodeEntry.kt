package com.dradedex.agent.cap.phone.a11y

import android.view.accessibility.AccessibilityNodeInfo
import com.dradedex.agent.core.uistate.ElementLocator
import com.dradedex.agent.core.uistate.UiElement

/** One listed element of a [ScreenRead] with its locator and the live node it came from. */
class NodeEntry(
    val element: UiElement,
    val locator: ElementLocator,
    val node: AccessibilityNodeInfo,
)
