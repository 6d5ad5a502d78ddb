/*
 * Applies a live-update spec to one Notification.Builder, either as a segmented progress style or
 * as plain big text.
 */
package com.dradedex.agent.task

import android.app.Notification
import android.os.Bundle
import com.dradedex.agent.task.TaskService.Companion.LiveUpdateSink
import com.dradedex.agent.task.TaskService.Companion.LiveUpdateSpec

/** The `Notification.Builder`-typed sink for live-update progress. */
internal class ProgressStyleSink(private val builder: Notification.Builder) : LiveUpdateSink {

    override fun applyProgressStyle(spec: LiveUpdateSpec) {
        val style = Notification.ProgressStyle()
            .setProgress(spec.progress)
            .setProgressIndeterminate(spec.indeterminate)
            .setStyledByProgress(true)
        // Segments and then points are added in spec order, each with its id and colour.
        for (seg in spec.segments) {
            style.addProgressSegment(
                Notification.ProgressStyle.Segment(seg.length)
                    .setId(seg.id)
                    .setColor(seg.color)
            )
        }
        for (point in spec.points) {
            style.addProgressPoint(
                Notification.ProgressStyle.Point(point.position)
                    .setId(point.id)
                    .setColor(point.color)
            )
        }
        builder.setStyle(style)
        builder.setShortCriticalText(spec.shortCriticalText)
        // Together with the style, the progress category and the promoted-ongoing request mark
        // this notification as a live update.
        builder.setCategory(Notification.CATEGORY_PROGRESS)
        // addExtras merges this flag into the builder's existing extras rather than replacing
        // them.
        builder.addExtras(Bundle().apply { putBoolean(Notification.EXTRA_REQUEST_PROMOTED_ONGOING, true) })
    }

    /**
     * This replaces only the style and leaves category and extras already on the builder
     * untouched.
     */
    override fun applyBigTextFallback(body: String) {
        builder.setStyle(Notification.BigTextStyle().bigText(body))
    }
}
