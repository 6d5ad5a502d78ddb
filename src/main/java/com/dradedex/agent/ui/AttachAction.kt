package com.dradedex.agent.ui

/**
 * Passes the picked items to the model as attachments.
 */
internal class AttachAction(private val vm: ChatViewModel) : (List<String>) -> Unit {
  /**
   * The picked list is handed over as it is; empty lists are forwarded too.
   */
  override fun invoke(picked: List<String>) = vm.attach(picked)
}
