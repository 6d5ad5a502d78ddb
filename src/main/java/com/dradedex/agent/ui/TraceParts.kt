package com.dradedex.agent.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dradedex.agent.core.trace.TraceArchive
import com.dradedex.agent.record.DetailedTraces
import com.dradedex.agent.record.OtlpReceipt
import com.dradedex.agent.record.OtlpSender
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Turns detailed traces on or off and shows what the store kept. */
internal fun onTrace(traces: DetailedTraces, traceEnabled: MutableState<Boolean>, enabled: Boolean) {
    traces.enabled = enabled
    traceEnabled.value = traces.enabled
}

/** One run's sending of its trace to an OTLP collector: whether a send runs, and how the last one went. */
class TraceSendState : ViewModel() {
    var busy by mutableStateOf(false)
        private set
    var receipt by mutableStateOf<OtlpReceipt?>(null)
        private set
    var failed by mutableStateOf(false)
        private set

    /** Sends [archive] to the collector at [url]; the header [authName] goes along when [authValue] is set. */
    fun send(archive: TraceArchive, url: String, authName: String, authValue: String) {
        val endpoint = OtlpSender.endpoint(url) ?: return
        busy = true
        receipt = null
        failed = false
        viewModelScope.launch {
            try {
                receipt = OtlpSender.send(archive, endpoint, authName, authValue)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed = true
            } finally {
                busy = false
            }
        }
    }
}
