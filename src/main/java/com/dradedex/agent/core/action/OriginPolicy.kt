package com.dradedex.agent.core.action

import com.dradedex.agent.core.tool.ToolExecution
import kotlinx.serialization.json.JsonObject

/** How a refusal is worded: for the model to act on, for a script to branch on, or as a bare code. */
enum class RefusalStyle { Model, Script, Code }

/**
 * What calls from one [Origin] may do: open other apps, observe, get a frame right away, trust the
 * element tree, hold before each action, run the exploration race, how long a scripted action may
 * take, what frames a result adds, whether it may restore an app, record a macro, and how a
 * refusal reads. The record names the origin by its [label].
 */
data class OriginPolicy(
    val label: String,
    val canOpenForeignApps: Boolean,
    val canObserve: Boolean,
    val immediateFrame: Boolean,
    val distrustsTheTree: Boolean,
    val holdsBeforeEveryAction: Boolean,
    val runsExplorationRace: Boolean,
    val scriptTimeoutMs: Long?,
    val frames: Frames,
    val entitledToRestore: Boolean,
    val canRecordMacro: Boolean,
    val refusalStyle: RefusalStyle,
) {
    /** The source the run record gives this origin's events. */
    val source: String get() = label

    /** The style of this origin's refusals. */
    val refusals: RefusalStyle get() = refusalStyle

    /** The time cap of one action, where the origin has one. */
    val actionCapMs: Long? get() = scriptTimeoutMs

    /** A refusal is recorded where someone reads it: the model, a script, or a macro being recorded. */
    val recordsRefusal: Boolean get() = refusalStyle != RefusalStyle.Code || canRecordMacro

    /** An origin that holds before every action gates its writes itself. */
    val gatedByCaller: Boolean get() = holdsBeforeEveryAction

    /** With no model to weigh a guard's warning, an origin that distrusts the tree stops on it. */
    val stopOnGuardWarning: Boolean get() = distrustsTheTree

    /** A script's reads are guarded apart from the run's own. */
    val isolatedReads: Boolean get() = runsExplorationRace

    /** The targets of its actions are captured for a route when it may record a macro. */
    val routeTargets: Boolean get() = canRecordMacro
}

/** A result as the model is shown it: the execution and its content after the follow-up's changes. */
data class Presented(val execution: ToolExecution, val content: JsonObject)
