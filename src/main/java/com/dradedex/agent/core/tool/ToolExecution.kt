package com.dradedex.agent.core.tool

import com.dradedex.agent.core.observation.Observation
import com.dradedex.agent.core.observation.Place
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * What one tool call gave back: the JSON [content] the model reads, the pictures that go with it,
 * the [observations] it adds to the evidence, and the [outcome] it asks of the run.
 *
 * The content may also be passed as `output` or `result`, and the ids of the attached screenshots
 * as `attachImages` or `resolvedScreenIds`.
 */
open class ToolExecution(
    content: JsonObject? = null,
    /** The picture shown to the model with this result. */
    val image: ByteArray? = null,
    /** Whether the screen changed; null when not known. */
    val changed: Boolean? = null,
    /** The screen frame kept for the record, shown or not. */
    val frame: ByteArray? = null,
    /** Further pictures shown to the model. */
    val images: List<ByteArray> = emptyList(),
    /** The elements of the screen after the call, when it was read. */
    val screenElements: JsonArray? = null,
    imageIds: List<Int> = emptyList(),
    val observations: List<Observation> = emptyList(),
    /** Where the call left the agent, when it says so itself. */
    val place: Place? = null,
    val outcome: Outcome? = null,
    /** Time spent waiting for pacing, in milliseconds. */
    val waitMs: Long = 0L,
    /** Extra facts for the run record only; never shown to the model. */
    val record: JsonObject = JsonObject(emptyMap()),
    /** Whether the asked state was reached; null when the tool does not say. */
    val realized: Boolean? = null,
    output: JsonObject? = null,
    result: JsonObject? = null,
    attachImages: List<Int>? = null,
    resolvedScreenIds: List<Int>? = null,
) {
    val content: JsonObject = content ?: output ?: result ?: JsonObject(emptyMap())

    /** Screenshot ids of the attached pictures. */
    val imageIds: List<Int> = attachImages ?: resolvedScreenIds ?: imageIds

    /** A copy with the given parts replaced. */
    fun with(
        content: JsonObject = this.content,
        changed: Boolean? = this.changed,
        image: ByteArray? = this.image,
        frame: ByteArray? = this.frame,
        images: List<ByteArray> = this.images,
        screenElements: JsonArray? = this.screenElements,
        imageIds: List<Int> = this.imageIds,
        observations: List<Observation> = this.observations,
        place: Place? = this.place,
        outcome: Outcome? = this.outcome,
        waitMs: Long = this.waitMs,
        record: JsonObject = this.record,
    ): ToolExecution = ToolExecution(
        content = content, image = image, changed = changed, frame = frame, images = images,
        screenElements = screenElements, imageIds = imageIds, observations = observations,
        place = place, outcome = outcome, waitMs = waitMs, record = record, realized = realized,
    )

    /** A copy with [o] added to the observations; null adds nothing. */
    fun observing(o: Observation?): ToolExecution =
        if (o == null) this else with(observations = observations + o)
}
