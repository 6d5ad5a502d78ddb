/*
 * Matches a task to a stored route, replays that route's steps on the device, then writes a
 * handback summary and a fresh screen read into the conversation history so the main loop can
 * continue from there. run drives the flow: it picks a route off the main thread, shows progress
 * through its own event sink, runs the Replayer, updates the route's miss counters, then builds
 * the head text and the handback messages. The replayed field links run to noteResult, which later
 * credits a success only for a fully completed replay; reset clears it between runs. Route store
 * writes all go through updateRoute, which ignores failures other than cancellation.
 */
package com.dradedex.agent.core.agent

import com.dradedex.agent.core.action.ActionExecutor
import com.dradedex.agent.core.edge.EdgeDecisionPort
import com.dradedex.agent.core.model.Author
import com.dradedex.agent.core.model.Message
import com.dradedex.agent.core.model.Part
import com.dradedex.agent.core.model.ReadTag
import com.dradedex.agent.core.model.Role
import com.dradedex.agent.core.observation.Place
import com.dradedex.agent.core.observation.getTag
import com.dradedex.agent.core.prompt.Feedback
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.record.RunSink
import com.dradedex.agent.core.replay.ReplayOutcome
import com.dradedex.agent.core.replay.Replayer
import com.dradedex.agent.core.replay.Route
import com.dradedex.agent.core.replay.RouteMatcher
import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.tool.Verb
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive

/**
 * 路径回放：匹配到路径就端侧回放，把回放头条、接手屏结果注入主史，交还主循环接着走。
 *
 * - [run]：匹配并回放，更新路径的连错状态（同一步连错两次停回放）。
 * - [noteResult]：任务结束后，对完整回放过且任务办成的路径记一次成功。
 */
internal class RouteReplay(
    private val routes: RouteMatcher,
    private val tools: ToolDispatcher,
    private val gate: suspend () -> Unit,
    private val show: (TaskState.Running) -> Unit,
    private val emit: (RunEvent) -> Unit,
    private val clock: () -> Long,
    private val edgePort: EdgeDecisionPort = EdgeDecisionPort.NONE,
) {
    /** 本次 run 回放过的那条路径及回放结果——结束时决定是否记成功。 */
    private var replayed: Pair<Route, ReplayOutcome>? = null

    /** 清上轮的回放记录。 */
    fun reset() { replayed = null }

    /**
     * Resolved again on every access from the current surface; the !! throws if the index has no
     * element-listing tool for that surface.
     */
    private val dumpTool: String get() = tools.index.nameOf(Verb.ListElements, tools.surface)!!

    /**
     * 匹配到路径就端侧回放，把回放头条 + 接手屏读屏结果 + 截图注入主史，由调用方接着主循环走。
     * 返回接手时所在界面；未匹配到路径或接手读屏失败时返回 null。
     */
    @Suppress("LongParameterList")
    suspend fun run(
        task: String,
        history: MutableList<Message>,
        executor: ActionExecutor,
        ctx: ContextBuilder,
        track: StepTrack,
    ): Place? {
        // Any matcher failure other than cancellation counts as no match, so the caller simply
        // carries on with the normal loop.
        val choice = try {
            withContext(Dispatchers.IO) { routes.choose(task) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        choice ?: return null

        // 沿用主 progress 通道出进度：replay 阶段实时覆写 progress，结束后再把结果写进 history（结果头条）。
        // 回放前先把进度条立到第一步，否则到首个 Replay 事件回报前用户没反馈。
        val total = choice.route.steps.size
        // The bar starts at step 1 before any event arrives, so a 5-step route shows 1/5 right
        // away.
        var running: TaskState.Running = TaskState.Running(
            0, REPLAY_NOTE, progress = RunProgress.Replay(1, total),
        )
        show(running)

        // 自带 sink：事件照常转发，每步匹配后把进度推到下一步。
        val replayer = Replayer(
            tools = tools,
            executor = executor,
            gate = gate,
            sink = object : RunSink {
                override fun event(event: RunEvent) {
                    emit(event)
                    // Only matched steps below the total move the bar, so matching step 3 of 5
                    // shows 4/5, and the last step never pushes it to 6/5. running is a captured
                    // var, so each copy builds on the latest state.
                    if (event is RunEvent.Replay && event.matched && event.step < event.total) {
                        running = running.copy(
                            progress = RunProgress.Replay(event.step + 1, event.total),
                        )
                        show(running)
                    }
                }
                // Images produced during replay are dropped here; the handback screenshot is added
                // separately below.
                override fun media(mediaId: Int, png: ByteArray) = Unit
            },
            clock = clock,
            edgePort = edgePort,
            routeStore = routes.store,
        )
        val outcome = replayer.run(choice)
        // Kept until reset so that noteResult can later judge this exact route and outcome.
        replayed = choice.route to outcome

        // 原地更新连错状态（同一步连错两次即停回放；成败由 noteResult 在结局裁决）
        updateRoute(choice.route.id) { r ->
            if (outcome !is ReplayOutcome.Diverged) {
                // A non-diverged run only stamps its use time; successes are counted in noteResult
                // once the task's end is known.
                r.copy(lastUsedMs = clock())
            } else {
                // A miss at a different step than the last one restarts the count at 1, while a
                // repeat at the same step adds one. With missStep 2 and a count of 1, diverging
                // again at done=2 gives 2, which reaches the limit and disables the route; nothing
                // here re-enables it.
                val conseq = if (r.missStep != outcome.done) 1 else r.consecutiveMisses + 1
                r.copy(
                    consecutiveMisses = conseq,
                    missStep = outcome.done,
                    disabled = r.disabled || conseq >= ROUTE_MISSES_TO_DISABLE,
                    lastUsedMs = clock(),
                )
            }
        }

        // 把回放结果写进 history：回放头条 + 接手屏读屏结果 + 截图。
        val steps = choice.route.steps
        // Lists only the steps that finished, numbered from 1; with done=0 this is empty and is
        // replaced by the no-steps text below.
        val stepsText = steps.take(outcome.done).mapIndexed { i, step ->
            "${i + 1}. ${Replayer.describe(step, choice.slots)}"
        }.joinToString("\n")
        val head = when (outcome) {
            is ReplayOutcome.Completed ->
                Feedback.format("replay.completed", "total" to steps.size, "steps" to stepsText)
            is ReplayOutcome.Diverged -> {
                // The error code is optional and becomes an empty string when it is absent.
                val error = outcome.error?.let { Feedback.format("replay.error_code", "code" to it) } ?: ""
                // Whether the diverging step ran picks the wording; the step is shown 1-based as
                // done+1, so done=2 reports step 3.
                val after = if (outcome.executed)
                    Feedback.format(
                        "replay.diverged_executed",
                        "step" to outcome.done + 1,
                        "expected" to outcome.expected,
                        "seen" to outcome.seen,
                        "error" to error,
                    )
                else
                    Feedback.format(
                        "replay.diverged_skipped",
                        "step" to outcome.done + 1,
                        "expected" to outcome.expected,
                        "seen" to outcome.seen,
                        "error" to error,
                    )
                Feedback.format("replay.progress",
                    "done" to outcome.done, "total" to steps.size,
                    "steps" to stepsText.ifEmpty { Feedback.get("replay.no_steps") }, "next" to after)
            }
            is ReplayOutcome.StoppedForConfirmation -> {
                val after = Feedback.format(
                    "replay.stopped", "step" to outcome.done + 1,
                    "action" to Replayer.describe(steps[outcome.done], choice.slots),
                )
                Feedback.format("replay.progress",
                    "done" to outcome.done, "total" to steps.size,
                    "steps" to stepsText.ifEmpty { Feedback.get("replay.no_steps") }, "next" to after)
            }
        }
        // Only a result whose content has ok set to true is kept; a failed or throwing read
        // becomes null.
        val dumpResult = try {
            tools.executeRead(Part.ToolCall("replay_handback", dumpTool, "{}"), 0)
                .takeIf { it.content["ok"] == JsonPrimitive(true) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        val handbackContent = dumpResult?.content
        // Without a screen read, only a notice with the head and a no-screen note is added, and
        // the method returns null.
        if (handbackContent == null) {
            history += ctx.notice(REPLAY_SOURCE, Feedback.format("replay.handback", "head" to head, "note" to REPLAY_NO_SCREEN))
            track.markRecovery()
            return dumpResult?.place
        }
        // Writes a synthetic assistant call and a matching tool result under the same id, so the
        // history reads as if the screen listing had been requested and answered.
        history += Message(
            Role.Assistant, listOf(
                Part.Text(Feedback.format("replay.handback", "head" to head, "note" to REPLAY_SCREEN_HEADER)),
                Part.ToolCall("replay_handback", dumpTool, "{}"),
            ), Author.Hana,
        )
        val handbackObs = dumpResult?.observations.orEmpty()
        history += Message(
            Role.Tool, listOf(
                Part.ToolResult(
                    "replay_handback",
                    handbackContent.toString(),
                    false,
                    handbackObs.mapIndexed { i, o -> ReadTag(i, getTag(o).form.name) },
                )
            ), Author.Hana,
        )
        // A current screenshot, when available, follows as a user message with a frame note.
        tools.imageNow()?.let { (png, id) ->
            history += Message(
                Role.User, listOf(
                    Part.Text(Feedback.get("action_frame_note")),
                    tools.modelImage(png, id),
                ), Author.Hana,
            )
        }
        // Recovery is marked on both handback paths before returning the screen where control is
        // handed back.
        track.markRecovery()
        return dumpResult?.place
    }

    /**
     * 任务结束后，对完整回放过且任务办成的路径记一次成功，并清掉连错状态。
     */
    suspend fun noteResult(end: TaskState, outcome: RunOutcome) {
        // Nothing is recorded if no route was replayed since the last reset.
        val (route, o) = replayed ?: return
        if (o !is ReplayOutcome.Completed) return
        if (!LearnGate.done(end, outcome)) return
        // A success clears the miss state but leaves the disabled flag as it is.
        updateRoute(route.id) {
            it.copy(
                successes = it.successes + 1, consecutiveMisses = 0,
                missStep = null,
            )
        }
    }

    /**
     * 走 IO 的仓库原地更新，吞非取消异常。
     */
    private suspend fun updateRoute(id: String, change: (Route) -> Route) {
        val s = routes.store
        // Runs on IO; a failed store write leaves the route unchanged and does not stop the replay
        // flow.
        try {
            withContext(Dispatchers.IO) { s.update(id, change) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // 更新失败不影响回放流程
        }
    }

    companion object {
        /** 同一步连错几次算停回放。 */
        const val ROUTE_MISSES_TO_DISABLE = 2

        /** 回放时状态条的说明。 */
        const val REPLAY_NOTE = "按以往的做法操作"
    }
}

/**
 * These are getters, so the feedback text is looked up again on every read.
 */
internal val REPLAY_SOURCE get() = Feedback.get("replay_source")
internal val REPLAY_SCREEN_HEADER get() = Feedback.get("replay_screen_header")
internal val REPLAY_NO_SCREEN get() = Feedback.get("replay_no_screen")
