package com.dradedex.agent.core.run

/** A question a run waits on, as a channel sees it: its [askId] and the [prompt] text. */
interface ChannelPrompt {
    val askId: String
    val prompt: String
}
