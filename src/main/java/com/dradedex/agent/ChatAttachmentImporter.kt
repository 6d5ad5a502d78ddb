/*
 * Turns picked URI strings into one conversation's sandbox import by building a sandbox and its
 * directories, then handing everything, with the URIs parsed, to Attachments.importInto.
 */
package com.dradedex.agent

import android.net.Uri
import com.dradedex.agent.cap.sandbox.AndroidSandbox
import com.dradedex.agent.cap.sandbox.Attachments
import com.dradedex.agent.cap.sandbox.ImportResult
import com.dradedex.agent.cap.sandbox.SandboxDirs
import com.dradedex.agent.cap.sandbox.SandboxState

/** Imports the picked URIs into the conversation's sandbox workspace, through
 *  the sandbox's gate and tree. */
internal class ChatAttachmentImporter(private val app: HanaApp) {
    suspend operator fun invoke(conversationId: String, uris: List<String>): ImportResult {
        // A new sandbox is built on each call from the current SandboxState.
        val sandbox = AndroidSandbox(app, SandboxState.get(app))
        val dirs = SandboxDirs(app)
        // The size checks are passed as functions, so importInto reads free space and workspace
        // usage when it calls them, not when this call starts.
        return Attachments.importInto(
            context = app,
            uris = uris.map(Uri::parse),
            workspace = dirs.workspace(conversationId),
            gate = dirs.gate,
            tree = dirs.tree,
            freeBytes = sandbox::freeBytes,
            workspaceBytes = { sandbox.workspaceBytes(conversationId) },
        )
    }
}
