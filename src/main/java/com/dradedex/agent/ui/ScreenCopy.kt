package com.dradedex.agent.ui

import com.dradedex.agent.R
import com.dradedex.agent.core.agent.QuoteMessage
import com.dradedex.agent.core.cap.web.AttachedPage
import com.dradedex.agent.core.userscreen.UserScreen
import com.dradedex.agent.core.userscreen.UserScreenMessage
import com.dradedex.agent.i18n.tr
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** User-facing wording about a user screen a message carried. */
object ScreenCopy {
    /** What replaces the screen in the list, and the bubble's footer. */
    val TAG: String get() = tr(R.string.screen_tag)

    val BLOCKED: String get() = tr(R.string.screen_blocked)

    /** What the image chip and the thumbnail's label read. */
    val CAMERA: String get() = tr(R.string.screen_camera)

    /** What the × on the chip and the thumbnail announces. */
    val REMOVE: String get() = tr(R.string.screen_remove)

    val SEND_SCREEN: String get() = tr(R.string.screen_send)

    /** The hour a screen was taken. */
    private val CLOCK = DateTimeFormatter.ofPattern("HH:mm")

    fun clock(at: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        CLOCK.format(Instant.ofEpochMilli(at).atZone(zone))

    /** The tag, the app and the hour the screen was taken. */
    fun tag(screen: UserScreen): String = "$TAG · ${screen.app} · ${clock(screen.takenAt)}"

    /** The app and the hour the screen was taken. */
    fun detail(screen: UserScreen): String = "${screen.app} · ${clock(screen.takenAt)}"

    /**
     * A message with its attached page ([AttachedPage]), quoted message
     * ([QuoteMessage]) and screen peeled off, leaving the user's words.
     */
    fun plain(raw: String): String {
        val text = QuoteMessage.words(AttachedPage.words(raw))
        val parsed = UserScreenMessage.parse(text)
        // A screen-only message has no words of its own, so it reads as the tag.
        return if (parsed.hasScreen) parsed.words.ifEmpty { TAG } else text
    }
}
