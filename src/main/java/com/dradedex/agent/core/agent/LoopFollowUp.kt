/*
 * Carries one tool call from the model through any hand-off to the user and into the conversation
 * history. resolve settles a confirm first, then an input or takeover, and sets waitsForUser,
 * which present reads later, so resolve is meant to run before present. present adds guard
 * verdicts and stuck advice to the result, moves the place, and appends the sanitized result, the
 * skipped results and knowledge notes to history. refused appends an error result instead. The Ref
 * fields are shared with whoever built this object, so the place, advice, answered and
 * waitsForUser values written here are visible there.
 */
package com.dradedex.agent.core.agent

import com.dradedex.agent.core.action.FollowUp
import com.dradedex.agent.core.action.Presented
import com.dradedex.agent.core.guard.GuardVerdict
import com.dradedex.agent.core.knowledge.toolsNote
import com.dradedex.agent.core.model.Author
import com.dradedex.agent.core.model.ChatModel
import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.ModelReply
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.model.ReadTag
import com.dradedex.agent.core.model.Role
import com.dradedex.agent.core.observation.Place
import com.dradedex.agent.core.observation.tag
import com.dradedex.agent.core.privacy.PocketPrivacyGuard
import com.dradedex.agent.core.record.Redactor
import com.dradedex.agent.core.tool.Outcome
import com.dradedex.agent.core.tool.ToolExecution
import com.dradedex.agent.core.tool.Verb
import com.dradedex.agent.core.tool.placeAfter
import java.util.Base64
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * The reply details passed to recordLoopReply are held only so that resolve, present or refused
 * can record them.
 */
internal class LoopFollowUp(
    val loop: AgentLoop,
    val first: Part.ToolCall, val step: Int, val running: TaskState.Running,
    val text: String, val tool: String, val reply: Ref.ObjectRef<ModelReply?>, val latencyMs: Long,
    val used: Ref.ObjectRef<ChatModel?>, val retryWaitMs: Long, val repliedAtMs: Long,
    val args: JsonObject, val skipped: List<Part.ToolResult>,
    val place: Ref.ObjectRef<Place?>, val stuckTracker: StuckTracker, val verb: Verb,
    val history: MutableList<Message>, val advice: Ref.ObjectRef<String?>,
    val answered: Ref.ObjectRef<String?>, val waitsForUser: Ref.BooleanRef,
) : FollowUp {
    override suspend fun resolve(exec: ToolExecution): ToolExecution? {
        var current = exec
        val confirm = current.outcome as? Outcome.Confirm
        if (confirm != null) {
            // The confirm outcome is replaced by whatever the user exchange returns, so the input
            // and takeover checks below see the outcome that follows the confirm.
            current = loop.user.confirm(confirm, step, running)
        }
        // Set before either hand-off, so the reply is recorded here with redacted arguments and
        // present then skips its own recording.
        waitsForUser.element = current.outcome is Outcome.Input || current.outcome is Outcome.Takeover
        // The reply is recorded before handing over to the user.
        if (waitsForUser.element) {
            loop.recordLoopReply(
                step, text, tool, reply, latencyMs, used, retryWaitMs, repliedAtMs,
                Redactor.args(loop.tools.verb(first.name), first.argsJson, true)
            )
        }
        val input = current.outcome as? Outcome.Input
        if (input != null) {
            current = loop.user.input(input, running)
            // Only an ok that is exactly true marks the prompt as answered; a missing or false ok
            // leaves answered unchanged.
            if (current.content["ok"] == JsonPrimitive(true)) {
                answered.element = input.prompt
            }
        }
        val takeover = current.outcome as? Outcome.Takeover
        if (takeover != null) {
            // A null result from the takeover makes resolve return null.
            current = loop.user.takeover(takeover, running) ?: return null
        }
        return current
    }

    override suspend fun present(
        exec: ToolExecution, verdicts: List<GuardVerdict>,
    ): Presented {
        // Shadows the parameter, adding the stuck tracker's verdicts for this tool and verb.
        val verdicts = verdicts + stuckTracker.watch(tool, verb, exec)
        advice.element = stuckTracker.advice(
            verdicts, StuckAdvice.typedText(verb, args, exec.content), place.element?.name
        )
        // With no verdicts and no advice the result is passed on as it is. Otherwise "guard" and
        // "advice" keys are added, and because later map entries win, they replace any keys of the
        // same name in the result.
        val content = if (verdicts.isEmpty() && advice.element == null) {
            exec.content
        } else {
            val guard = if (verdicts.isEmpty()) {
                emptyMap<String, JsonElement>()
            } else {
                mapOf("guard" to JsonArray(verdicts.map { it.toJson() }))
            }
            val stuck = advice.element?.let { mapOf("advice" to JsonPrimitive(it)) }
                ?: emptyMap<String, JsonElement>()
            JsonObject(exec.content + guard + stuck)
        }
        // Counts as an error only when ok is a boolean false; a missing or non-boolean ok counts
        // as success.
        val error = (exec.content["ok"] as? JsonPrimitive)?.booleanOrNull == false
        // The place is where this call left the agent: the app in front now, not the one before.
        (exec.place ?: placeAfter(verb, exec.content))?.let { place.element = it }
        // Uses the place name set just above, so the result is sanitized for the app the call left
        // the agent in.
        val sanitized = PocketPrivacyGuard.sanitizeScreenJson(content.toString(), place.element?.name)
        history += Message(
            role = Role.Tool,
            author = Author.Hana,
            parts = listOf(
                Part.ToolResult(first.id, sanitized,
                    error = error,
                    exec.observations.mapIndexed { i, o -> ReadTag(i, o.tag.form.name) })
            ) + skipped
        )
        // What is known of the app or site the step left the agent at.
        history += loop.ctx.knowledge(
            NoticePolicy.knowledgeAfter(verb, place.element, !error), loop.tools.ctx.config.skills,
            toolsNote(loop.tools.ctx.scripts?.offered() == true), history,
        )
        // Arguments stay redacted unless the result explicitly says they are not secret.
        val sensitive = !((exec.content["secret"] as? JsonPrimitive)?.booleanOrNull == false)
        // The DO_STEPS_TOOL batch gets BatchRunner's redaction; other tools are redacted per verb,
        // depending on the secret flag.
        if (!waitsForUser.element) {
            loop.recordLoopReply(
                step, text, tool, reply, latencyMs, used, retryWaitMs, repliedAtMs,
                if (first.name == DO_STEPS_TOOL) BatchRunner.redactArgs(first.argsJson)
                else Redactor.args(loop.tools.verb(first.name), first.argsJson, sensitive)
            )
        }
        return Presented(exec, content)
    }

    /**
     * Shows the model the step's pictures, the caller's frame ([picture], screenshot [shot]) and
     * the result's own, under the note [NoticePolicy.imageNote] gives them.
     */
    fun showFrames(picture: ByteArray?, shot: Int?, exec: ToolExecution) {
        // The caller's picture comes first, paired with shot; the result's images are paired by
        // index with imageIds, and the id is null where there are fewer ids than images.
        val shown = listOfNotNull(picture?.let { it to shot }) + exec.images.mapIndexed { i, png -> png to exec.imageIds.getOrNull(i) }
        if (shown.isEmpty()) return
        // When no note is returned, the message holds only the images.
        val note = NoticePolicy.imageNote(verb, loop.tools.offScreen(first.name))
        history += Message(Role.User, listOfNotNull(note?.let { Part.Text(it) }) + shown.map { (png, id) ->
            Part.Image(Base64.getEncoder().encodeToString(png), screenshotId = id)
        }, Author.Hana)
    }

    /**
     * Appends the refusal as an error result and records the reply with its arguments always
     * redacted.
     */
    override fun refused(content: JsonObject) {
        history += Message(
            role = Role.Tool,
            author = Author.Hana,
            parts = listOf(Part.ToolResult(first.id, content.toString(), error = true)) + skipped
        )
        loop.recordLoopReply(step, text, tool, reply, latencyMs, used, retryWaitMs, repliedAtMs,
            Redactor.args(loop.tools.verb(first.name), first.argsJson, true))
    }
}
