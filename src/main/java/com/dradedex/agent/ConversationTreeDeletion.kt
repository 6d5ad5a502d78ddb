package com.dradedex.agent

import com.dradedex.agent.cap.sandbox.SandboxDirs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Removes a conversation's workspace tree through the sandbox gate, on the
 *  IO dispatcher. */
internal class ConversationTreeDeletion(private val dirs: SandboxDirs, private val id: String) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            // dirs.work is the root, and only the workspace's name is passed beneath it.
            dirs.gate.deleteTree(dirs.work, dirs.workspace(id).name)
        }
    }
}
