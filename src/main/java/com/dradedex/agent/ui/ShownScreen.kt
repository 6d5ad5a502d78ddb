package com.dradedex.agent.ui

import androidx.compose.ui.graphics.ImageBitmap

import com.dradedex.agent.core.userscreen.UserScreen

/** A user screen paired with its thumbnail, if one is available. */
class ShownScreen(val screen: UserScreen, val thumb: ImageBitmap?)
