package com.dradedex.agent.cap.sandbox

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.dradedex.agent.core.cap.sandbox.ShareRules
import com.dradedex.agent.core.workspace.SandboxTree
import com.dradedex.agent.core.workspace.WorkspaceFileGate
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What an import did: the /workspace paths written, and the names refused with why. */
data class ImportResult(
    val imported: List<String>,
    val rejected: List<Rejected>,
) {
    data class Rejected(val name: String, val reason: String)
}

/** Copies files the user picked into a conversation's workspace. */
object Attachments {
    /** A workspace may hold this much; an import past it is refused. */
    const val MAX_WORKSPACE_BYTES = 2L shl 30

    /** Room kept free on the device after an import. */
    const val KEEP_FREE_BYTES = 256L shl 20

    suspend fun importInto(
        context: Context,
        uris: List<Uri>,
        workspace: File,
        gate: WorkspaceFileGate,
        tree: SandboxTree,
        freeBytes: () -> Long,
        workspaceBytes: () -> Long,
    ): ImportResult = tree.shared {
        withContext(Dispatchers.IO) {
            val imported = mutableListOf<String>()
            val rejected = mutableListOf<ImportResult.Rejected>()
            val parent = workspace.parentFile ?: return@withContext ImportResult(imported, rejected)
            parent.mkdirs()
            for (uri in uris) {
                val (rawName, size) = describe(context, uri)
                val name = rawName?.let { ShareRules.fitName(it.trim()) }?.takeIf(ShareRules::plainName)
                    ?: "attachment"
                val known = size ?: -1L
                when {
                    known >= 0 && known > freeBytes() - KEEP_FREE_BYTES ->
                        rejected += ImportResult.Rejected(name, "no_space")
                    known >= 0 && workspaceBytes() + known > MAX_WORKSPACE_BYTES ->
                        rejected += ImportResult.Rejected(name, "workspace_full")
                    else -> {
                        val target = freeName(workspace, name)
                        val ok = runCatching {
                            context.contentResolver.openInputStream(uri)!!.use { input ->
                                gate.replace(parent, "${workspace.name}/$target", input)
                            }
                        }.isSuccess
                        if (ok) imported += "/workspace/$target"
                        else rejected += ImportResult.Rejected(name, "unreadable")
                    }
                }
            }
            ImportResult(imported, rejected)
        }
    }

    /** The picked file's display name and size, where the provider tells them. */
    private fun describe(context: Context, uri: Uri): Pair<String?, Long?> {
        if (uri.scheme == "file") return uri.lastPathSegment to uri.path?.let { File(it).length() }
        return runCatching {
            context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (!c.moveToFirst()) return@use null
                val n = c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }?.let(c::getString)
                val s = c.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 && !c.isNull(it) }?.let(c::getLong)
                n to s
            }
        }.getOrNull() ?: (uri.lastPathSegment to null)
    }

    /** [name], or "base (2).ext" and so on when the workspace holds it already. */
    private fun freeName(workspace: File, name: String): String {
        if (!File(workspace, name).exists()) return name
        val dot = name.lastIndexOf('.').takeIf { it > 0 } ?: name.length
        var i = 2
        while (true) {
            val n = name.substring(0, dot) + " ($i)" + name.substring(dot)
            if (!File(workspace, n).exists()) return n
            i++
        }
    }
}
