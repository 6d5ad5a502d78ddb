/*
 * Adapts a NavStack into a plain () -> Unit callback that calls drawerReopened.
 */
package com.dradedex.agent.ui

class DrawerReopenedRef internal constructor(
    private val receiver: NavStack,
) : () -> Unit {
    override fun invoke() {
        receiver.drawerReopened()
    }
}
