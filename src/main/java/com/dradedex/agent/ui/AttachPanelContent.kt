package com.dradedex.agent.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Hosts the attach panel for the staged attachments of the current chat state. */
class AttachPanelContent(private val vm: ChatViewModel, private val uiState: State<ChatUi>) {
    /**
     * Reading uiState.value during composition makes the panel recompose whenever the attachment
     * list changes.
     */
    @Composable operator fun invoke() = AttachPanelHost(uiState.value.attachments, AttachPanelFirstFunction(vm), AttachPanelSecondFunction(vm))
}
