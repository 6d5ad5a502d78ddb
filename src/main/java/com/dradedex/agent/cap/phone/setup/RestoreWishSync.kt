package com.dradedex.agent.cap.phone.setup

import com.dradedex.agent.capsule.CapsuleMode
import com.dradedex.agent.cap.phone.shell.HelperHub
import com.dradedex.agent.core.shell.RestoreWish
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Keeps the [hub]'s [RestoreWish] current: the capsule is on unless its mode is Off, a task is
 * [busy], the user's recovery [consent], and whether the accessibility service is connected.
 */
class RestoreWishSync(
    private val hub: HelperHub,
    private val capsuleModes: Flow<CapsuleMode>,
    private val busy: Flow<Boolean>,
    private val consent: Flow<Boolean>,
    private val accessibility: Flow<Boolean>,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    private var job: Job? = null

    @Synchronized
    fun start() {
        if (job?.isActive == true) return
        job = scope.launch {
            combine(capsuleModes, busy, consent, accessibility) { mode, b, c, a ->
                RestoreWish(capsule = mode != CapsuleMode.Off, busy = b, consent = c, accessibility = a)
            }.distinctUntilChanged().collect { hub.setWish(it) }
        }
    }

    @Synchronized
    fun stop() {
        job?.cancel()
        job = null
    }
}
