package com.dradedex.agent

import com.dradedex.agent.ui.AttachFiles
import com.dradedex.agent.ui.PendingAttachment

/** Describes the picked URIs as pending attachments. */
internal class AttachmentDescriber(private val app: HanaApp) {
    /**
     * Unlike the importer, this takes no conversation id or workspace.
     */
    suspend operator fun invoke(uris: List<String>): List<PendingAttachment> =
        AttachFiles.describe(app, uris)
}
