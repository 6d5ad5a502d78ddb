package com.dradedex.agent.core.agent

/** The loop's text conversion is the user-screen turns' asText. */
internal fun UserScreenTurns.loopAsText(): suspend (String) -> String = this::asText
