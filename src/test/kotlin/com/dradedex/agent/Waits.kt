package com.dradedex.agent

/**
 * Runs [step] (idling a looper, delivering started services, ...) and checks [done] every 20 ms,
 * failing with [what] once [timeoutMs] has passed.
 */
fun waitUntil(what: String = "timed out", timeoutMs: Long = 20_000, step: () -> Unit = {}, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        step()
        if (done()) return
        check(System.currentTimeMillis() < end) { what }
        Thread.sleep(20)
    }
}
