/*
 * A sealed hierarchy, so a when over Accept and Continue can be exhaustive.
 */
package com.dradedex.agent.core.agent

// 验收前的决定：接受，或附说明继续。
sealed interface BeforeAccept {
    data object Accept : BeforeAccept
    data class Continue(val note: String) : BeforeAccept
}
