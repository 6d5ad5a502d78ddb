package com.dradedex.agent.core.userscreen

import kotlinx.serialization.Serializable

/** One text line read from a screen the user shared, at its on-screen position. */
@Serializable
data class UserScreenLine(val x: Int, val y: Int, val text: String)

/** A screen the user shared with a message: which app it showed, when, and its text. */
interface UserScreen {
    val id: String
    /** The app's label. */
    val app: String
    val packageName: String?
    val takenAt: Long
    /** The app may no longer be shared: only the basic facts are given out. */
    val blocked: Boolean
    val lines: List<UserScreenLine>
    /** The screenshot, when it is kept. */
    val png: ByteArray?
}

/** The screens users shared, by id. */
interface UserScreenSource {
    /** The screen [id], or null when there is none. */
    suspend fun screen(id: String): UserScreen?
    /** The screenshot of the screen [id], or null when there is none. */
    suspend fun image(id: String): ByteArray?
}
