/*
 * Adapts the view model's attachment toggle into a function value, returning its Boolean result
 * unchanged.
 */
package com.dradedex.agent.ui

internal class ToggleAttachmentAction(private val vm: ChatViewModel) : (PendingAttachment) -> Boolean {
  override fun invoke(attachment: PendingAttachment): Boolean = vm.toggleAttachment(attachment)
}
