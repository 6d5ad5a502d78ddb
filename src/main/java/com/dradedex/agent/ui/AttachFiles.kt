package com.dradedex.agent.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import com.dradedex.agent.cap.sandbox.SandboxDirs
import com.dradedex.agent.core.workspace.SandboxPaths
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

    /** The workspace-relative part of a sent file's guest [path]; null for a path outside /workspace. */
    fun relative(path: String): String? {
        val p = SandboxPaths.normalize(path) ?: return null
        if (!SandboxPaths.isWritable(p)) return null
        return SandboxPaths.relative(p).ifEmpty { null }
    }

    /**
     * Opens the file the user sent as [path] in conversation [conversationId]'s workspace in the
     * app that views it; false when the file is gone (or nothing could open it).
     */
    suspend fun openSent(context: Context, conversationId: String, path: String): Boolean {
        val rel = relative(path) ?: return false
        val file = withContext(Dispatchers.IO) {
            val dirs = SandboxDirs(context)
            runCatching { dirs.gate.resolve(dirs.workspace(conversationId), rel, false).toFile() }.getOrNull()
                ?.takeIf { it.isFile }
        } ?: return false
        // A file:// uri can't leave the app on Android 7 and later: the file goes out as a content uri.
        // A link that leads out of the workspaces has no content uri.
        val uri = runCatching { FileProvider.getUriForFile(context, "${context.packageName}.files", file) }.getOrNull() ?: return false
        val intent = Intent(Intent.ACTION_VIEW, uri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return runCatching { context.startActivity(intent) }.isSuccess
    }
}
