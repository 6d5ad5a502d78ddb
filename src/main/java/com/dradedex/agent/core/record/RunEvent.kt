package com.dradedex.agent.core.record

import com.dradedex.agent.core.observation.Place
import com.dradedex.agent.core.observation.PlaceKind
import com.dradedex.agent.core.replay.Anchors
import com.dradedex.agent.core.replay.Selector
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * One line of a run's event log (`events.jsonl`). Each event is written as a JSON object whose
 * `type` names the kind of event and whose `atMs` is the wall time it happened at.
 */
@Serializable
sealed class RunEvent {
    abstract val atMs: Long

    /** The run began; [model] is the main model configured for it. */
    @Serializable
    @SerialName("task_started")
    data class TaskStarted(
        override val atMs: Long,
        val goal: String,
        val model: String? = null,
    ) : RunEvent()

    /** The run ended with [outcome] (its wire word); [kind] says which kind of end it was. */
    @Serializable
    @SerialName("task_ended")
    data class TaskEnded(
        override val atMs: Long,
        val outcome: String,
        val kind: String? = null,
    ) : RunEvent()

    /**
     * One model reply at [step]. [acted] tells a reply that chose an action from one that only
     * talked; [role] is the model role that answered ("main", "light", ...).
     */
    @Serializable
    @SerialName("model_reply")
    data class ModelReply(
        override val atMs: Long,
        val step: Int,
        val text: String,
        val tool: String? = null,
        val argsJson: String? = null,
        val inputTokens: Int? = null,
        val outputTokens: Int? = null,
        val cachedTokens: Int? = null,
        val latencyMs: Long = 0,
        val model: String? = null,
        val role: String? = null,
        val retryWaitMs: Long = 0,
        val repliedAtMs: Long? = null,
        val acted: Boolean = tool != null,
    ) : RunEvent()

    /** A tool call's result. [source] is who issued the call ("model" for the model's own calls). */
    @Serializable
    @SerialName("tool_result")
    data class ToolResult(
        override val atMs: Long,
        val step: Int,
        val tool: String,
        val resultJson: String,
        val changed: Boolean? = null,
        val screenshotId: Int? = null,
        val durationMs: Long = 0,
        val callId: String? = null,
        val source: String = "model",
    ) : RunEvent()

    /** A named state change or marker with a free-form [detail]. */
    @Serializable
    @SerialName("state")
    data class State(
        override val atMs: Long,
        val name: String,
        val detail: String? = null,
    ) : RunEvent()

    /** Older steps were folded into a summary to keep the context small. */
    @Serializable
    @SerialName("compressed")
    data class Compressed(
        override val atMs: Long,
        val foldedSteps: Int,
    ) : RunEvent()

    /** A batch of steps ran: [completed] of [total]; [stopped] with [reason] when it stopped early. */
    @Serializable
    @SerialName("batch")
    data class Batch(
        override val atMs: Long,
        val completed: Int,
        val total: Int,
        val stopped: Boolean,
        val reason: String? = null,
    ) : RunEvent()

    /** One step of a route replay: step [step] of [total] of route [routeId], [matched] or not. */
    @Serializable
    @SerialName("replay")
    data class Replay(
        override val atMs: Long,
        val routeId: String,
        val step: Int,
        val total: Int,
        val matched: Boolean,
        val what: String,
    ) : RunEvent()

    /** A saved screen ([mediaId]) of [step], seen at [place]. */
    @Serializable
    @SerialName("media")
    data class Media(
        override val atMs: Long,
        val mediaId: Int,
        val place: String?,
        val step: Int,
    ) : RunEvent() {
        constructor(atMillis: Long, shotSeq: Int, step: Int, placeLabel: String?) :
            this(atMs = atMillis, mediaId = shotSeq, step = step, place = placeLabel)
    }

    /**
     * The widget an action aimed at ([target], null with [noTarget] for a write that aimed at no
     * widget) and the screen anchors before and after it. [dispatched]: the action took effect.
     * [args] are redacted; [secret]: it acted on protected content.
     */
    @Serializable
    @SerialName("action_target")
    data class ActionTarget(
        @SerialName("atMs") val atMillis: Long,
        val step: Int,
        val tool: String,
        @SerialName("argsJson") val args: String,
        val target: Selector? = null,
        val before: Anchors = Anchors(null, emptyList()),
        val after: Anchors = Anchors(null, emptyList()),
        val dispatched: Boolean = false,
        val callId: String? = null,
        val secret: Boolean = false,
        val source: String = "model",
        val noTarget: Boolean = false,
    ) : RunEvent() {
        override val atMs: Long get() = atMillis
        val argsJson: String get() = args

        /** Whether the action changed something (the steps memory and macro mining keep). */
        val effective: Boolean get() = dispatched
    }

    /** What the run saw at [step]: the [place] it was at. */
    @Serializable
    @SerialName("observed")
    data class Observed(
        override val atMs: Long,
        val step: Int,
        val place: Place? = null,
    ) : RunEvent()

    /** What a step did, in the words the timeline shows. */
    @Serializable
    @SerialName("activity")
    data class Activity(
        override val atMs: Long,
        val step: Int,
        val kind: String,
        val label: String,
        val target: String? = null,
        val effect: String? = null,
        val obsIds: List<Int> = emptyList(),
    ) : RunEvent()

    /** The judge's verdict on the run ([outcome] is a wire word) and why. */
    @Serializable
    @SerialName("outcome_judged")
    data class OutcomeJudged(
        override val atMs: Long,
        val outcome: String,
        val reason: String? = null,
        val model: String? = null,
    ) : RunEvent()

    /** The verifier's verdict ("pass", "fail", ...). */
    @Serializable
    @SerialName("verifier")
    data class Verifier(
        override val atMs: Long,
        val verdict: String,
        val reason: String? = null,
    ) : RunEvent()

    /** The success criteria the run works toward. */
    @Serializable
    @SerialName("criteria")
    data class Criteria(
        override val atMs: Long,
        val criteria: List<String>,
    ) : RunEvent()

    /** The memory entries the run used. */
    @Serializable
    @SerialName("memory_used")
    data class MemoryUsed(
        override val atMs: Long,
        val ids: List<String>,
    ) : RunEvent()

    /** A confirmation asked of the user and what they decided. */
    @Serializable
    @SerialName("confirmation")
    data class Confirmation(
        override val atMs: Long,
        val decision: String,
        val tool: String? = null,
    ) : RunEvent()

    /** The user took over the phone. */
    @Serializable
    @SerialName("takeover")
    data class Takeover(
        override val atMs: Long,
        val reason: String? = null,
    ) : RunEvent()

    /** The run met a barrier it can't pass by itself (login, payment, captcha ...). */
    @Serializable
    @SerialName("barrier")
    data class Barrier(
        override val atMs: Long,
        val kind: String,
        val detail: String? = null,
    ) : RunEvent()

    /** The run's model-call totals, written once at its end. */
    @Serializable
    @SerialName("model_calls")
    data class ModelCalls(
        override val atMs: Long,
        val calls: Int,
        val unreported: Int = 0,
        val inputTokens: Long = 0,
        val cachedTokens: Long = 0,
        val outputTokens: Long = 0,
    ) : RunEvent()

    companion object {
        /** Longest free text an event keeps. */
        const val CLIP = 2000

        val json = Json {
            ignoreUnknownKeys = true
            classDiscriminator = "type"
        }

        fun encode(e: RunEvent): String = json.encodeToString(serializer(), e)

        fun decode(line: String): RunEvent = json.decodeFromString(serializer(), line)

        /**
         * How a [place] is written into an event: an app by its package, a site as "网站 <host>"
         * (the form the task memory reads back), anything else by its name.
         */
        fun placeLabel(place: Place?): String? = place?.let {
            if (it.kind == PlaceKind.Site) "网站 ${it.name}" else it.name
        }

        /** Cuts [s] to [CLIP] characters, marking the cut with an ellipsis. */
        fun clip(s: String): String = if (s.length > CLIP) s.take(CLIP - 1) + "…" else s
    }
}
