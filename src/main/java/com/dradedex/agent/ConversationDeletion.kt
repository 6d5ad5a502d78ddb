package com.dradedex.agent

import com.dradedex.agent.cap.sandbox.SandboxDirs

// deleting a conversation also removes its sandbox directory, under the
// sandbox tree's shared access.
suspend fun deleteConversation(app: HanaApp, id: String) {
  val dirs = SandboxDirs(app)
  // the sandbox is removed only while the tree's shared access is held.
  dirs.tree.shared { dirs.removeSandbox(id) }
}

/** The deleter's after-delete step: the conversation's workspace goes. */
fun conversationDeleteHandler(app: HanaApp): suspend (String) -> Unit = { deleteConversation(app, it) }
