package com.dradedex.agent.core.tool

import com.dradedex.agent.core.action.MacroActionChain
import com.dradedex.agent.core.action.MacroChainResult
import com.dradedex.agent.core.capability.CapabilityKey
import com.dradedex.agent.core.gate.ConfirmationRequest
import com.dradedex.agent.core.knowledge.BundledScripts
import com.dradedex.agent.core.memory.Change
import com.dradedex.agent.core.visual.Shots

/** Mutable run state shared across tool calls. */
class ToolContext(
    val config: ToolConfig,
    val evidence: EvidenceLog,
    val tools: ToolIndex,
    val scripts: BundledScripts?,
    val shots: Shots,
) {
    /**
     * The per-run bag of context parts, keyed by CapabilityKey<T>; `get`/`set` here are the
     * only casts, pinned to the key's type.
     */
    private val parts = HashMap<CapabilityKey<*>, Any>()
    /**
     * An unset key returns null whatever T is, because the unchecked cast does not check for null.
     */
    operator fun <T> get(key: CapabilityKey<T>): T { @Suppress("UNCHECKED_CAST") return parts[key] as T }
    /**
     * T : Any keeps null out of the map. A second set on the same key replaces the earlier value.
     */
    operator fun <T : Any> set(key: CapabilityKey<T>, value: T) { parts[key] = value }

    /** Paced wait time in milliseconds. */
    var pacedWaitMs = 0L
    /** The id of the call currently being run. */
    var callId: String = ""
    /** Runner for inner tool calls, if set. */
    var sub: SubActions? = null
    /** Allowed link pairs (from, to). */
    val allowedLinks = mutableSetOf<Pair<String, String>>()
    /** Count of idle scrolls. */
    var idleScrolls = 0
    /** Whether an app has been opened. */
    var appOpened = false
    /** Executes a macro action chain, when set. */
    var chainExecutor: (suspend (MacroActionChain) -> MacroChainResult)? = null
    /** The refused payment confirmation, if any. */
    var refusedPay: ConfirmationRequest? = null
    var reportsEffect = false
    /**
     * There is no separate field; reads and writes go straight to shots.step.
     */
    var currentStep: Int
        get() = shots.step
        set(v) { shots.step = v }
    /** Saved changes, in the order they were noted. */
    private val saved = mutableListOf<Change>()
    /**
     * Returns a copy taken under the lock, so callers can iterate while noteSaved keeps appending.
     */
    fun getSavedChanges(): List<Change> =
        synchronized(saved) { saved.toList() }

    /**
     * Uses the same lock as getSavedChanges, so copies never see a half-finished append.
     */
    fun noteSaved(c: Change) {
        synchronized(saved) { saved += c }
    }

}
