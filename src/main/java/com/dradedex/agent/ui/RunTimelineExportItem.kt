package com.dradedex.agent.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dradedex.agent.R
import com.dradedex.agent.ui.components.DesignSystemGateway

/**
 * Header item of the timeline; its export action launches the save-log picker with a file name
 * built from the run id and shows a toast when no activity can handle it.
 */
internal fun runTimelineExportItem(
    ui: TimelineUi,
    saveLog: ManagedActivityResultLauncher<String, Uri?>,
    vm: RunTimelineViewModel,
    context: Context,
): @Composable LazyItemScope.() -> Unit = {
    val header = (ui as TimelineUi.Ready).header
    val launchExport: () -> Unit =
        remember(saveLog, vm, context) {
            {
                // Launching can throw when no activity handles the picker; catching here turns the
                // export tap into a toast instead of an uncaught exception.
                try {
                    // The suggested file name embeds the run id, so each saved log names its run.
                    saveLog.launch("hana-usage-${vm.runId}.jsonl")
                } catch (e: ActivityNotFoundException) {
                    DesignSystemGateway.toast(context, R.string.timeline_export_failed)
                }
                Unit
            }
        }
    header?.let { HeaderGroup(it, launchExport) }
}
