package com.dradedex.agent.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A file the user picked for the next message, staged in the composer until it is sent. */
data class PendingAttachment(val uri: Uri, val name: String, val mime: String?, val size: Long?)

/** The composer's picked files as the content resolver describes them. */
internal object AttachFiles {
    /** Name, type and size of each picked uri; a uri the resolver can't describe keeps its last path segment. */
    suspend fun describe(context: Context, uris: List<String>): List<PendingAttachment> = withContext(Dispatchers.IO) {
        uris.map { Uri.parse(it) }.map { uri ->
            val resolver = context.contentResolver
            var name: String? = null
            var size: Long? = null
            runCatching {
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                    if (c.moveToFirst()) {
                        name = c.getString(0)
                        size = if (c.isNull(1)) null else c.getLong(1)
                    }
                }
            }
            val mime = runCatching { resolver.getType(uri) }.getOrNull()
            PendingAttachment(uri, name ?: uri.lastPathSegment ?: uri.toString(), mime, size)
        }
    }
}
