package com.dradedex.agent.ui

import android.content.Context
import android.widget.Toast

/** Opens one of our own sent attachments and shows a toast when it can no longer be opened. */
internal suspend fun openSentAttachment(context: Context, id: String, item: AttachmentMessage.Item) {
    val openable = AttachFiles.openSent(context, id, item.path)
    // A false result from openSent only shows the GONE toast; nothing is thrown or retried.
    if (!openable) Toast.makeText(context, AttachCopy.GONE, Toast.LENGTH_SHORT).show()
}
