/*
 * Writes the archive to the document at uri through saveTrace with its flag false, storing the
 * returned int in result.
 */
package com.dradedex.agent.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import com.dradedex.agent.core.trace.TraceArchive

private suspend fun exportProtoTrace(
    archive: TraceArchive,
    context: Context,
    uri: Uri,
    result: MutableIntState,
) {
    // The lambda opens the stream only when saveTrace invokes it.
    result.intValue = saveTrace(archive, false) { context.contentResolver.openOutputStream(uri) }
}
