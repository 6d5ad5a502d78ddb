package com.dradedex.agent.capsule

// Passes the flag through unchanged.
private class ThreadListPassThrough : suspend (Boolean) -> Boolean {
    override suspend fun invoke(value: Boolean): Boolean {
        // The result is always the argument, for both true and false.
        return value
    }
}
