package com.dradedex.agent.core.uistate

import com.dradedex.agent.core.visual.FrameGrid

/** The screen a surface's tools read: its element snapshot, its pixels and its on-screen text. */
interface ScreenPort {
    /** A fresh snapshot of the screen's elements. */
    suspend fun snapshot(): ScreenSnapshot

    /** The current screen without side effects, or null when there is none to read. */
    suspend fun peek(): ScreenSnapshot?

    /** Waits up to [ms] milliseconds for the screen to settle. */
    suspend fun waitStable(ms: Long)

    /** Whether the screen shows protected content that must not be captured. */
    suspend fun isProtected(): Boolean

    /** A PNG capture of the screen. */
    suspend fun screenshotPng(): ByteArray

    /** The text lines read off the screen's pixels, or null when no reader is available. */
    suspend fun readVisibleText(): List<VisibleTextLine>?

    /** A coarse luma grid of the current frame, or null when frames can't be read. */
    suspend fun frameGrid(): FrameGrid?
}
