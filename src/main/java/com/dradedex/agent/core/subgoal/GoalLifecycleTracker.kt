package com.dradedex.agent.core.subgoal

import com.dradedex.agent.core.bus.RegisterBus
import com.dradedex.agent.core.tool.ToolExecution

/**
 * Subgoal lifecycle management.
 *
 * Splits a task into an ordered list of sub-goals (at most 6). The first goal starts
 * IN_PROGRESS, the rest PENDING; a satisfied goal becomes COMPLETED and the next one
 * becomes IN_PROGRESS.
 *
 * Completion is evaluated via:
 * - Current app package matching expected app
 * - Expected keyword in the action result
 * - Action result keyword ("SUBGOAL_DONE" / "subgoal_completed")
 * - Goal title appearing in the action result
 */
class GoalLifecycleTracker(
    private val checkpointManager: SubgoalCheckpointManager? = null
) {
    private val goals = mutableListOf<TrackedGoal>()
    private var activeIndex = 0
    var consecutiveFailures = 0
        private set

    /**
     * Null when no plan was built or every goal is done, since activeIndex can reach goals.size.
     */
    val currentGoal: TrackedGoal? get() = goals.getOrNull(activeIndex)
    val allGoals: List<TrackedGoal> get() = goals.toList()
    val trackedCount: Int get() = goals.size

    fun initialize(task: String, explicitPlan: List<String> = emptyList()) {
        goals.clear()
        activeIndex = 0
        consecutiveFailures = 0

        val plan = if (explicitPlan.isNotEmpty()) {
            explicitPlan
        } else {
            // Splits on numbered lines, "->" arrows and the listed sequencing words; separators
            // are dropped from the titles.
            val segments = task.split(Regex("(?:\\n\\s*\\d+[.、]\\s*|\\s*->\\s*|\\s*(?:然后|接着|再去|最后)\\s*)"))
                .map { it.trim() }
                .filter { it.length >= 2 }
            // Free text needs at least two segments plus an arrow, a newline or 16+ characters,
            // else no goals exist and tracking does nothing. E.g. "open app -> send" gives two
            // goals.
            if (segments.size >= 2 && (task.contains("->") || task.contains("\n") || task.length >= 16)) {
                segments.take(6)
            } else {
                emptyList()
            }
        }

        plan.forEachIndexed { i, title ->
            goals.add(TrackedGoal(
                id = "goal_$i",
                title = title,
                status = if (i == 0) GoalStatus.IN_PROGRESS else GoalStatus.PENDING
            ))
        }
    }

    /**
     * Evaluate whether current goal is satisfied after an action.
     */
    fun onActionExecuted(
        action: ToolExecution,
        currentPackage: String?,
        pageSignature: Long = 0L,
        historySize: Int = 0
    ) {
        val current = currentGoal ?: return
        // A failed action counts as a failure without checking satisfaction; this matches both
        // Boolean false and the string "false".
        if (action.content["ok"]?.toString() == "false") {
            consecutiveFailures++
            return
        }

        val satisfied = evaluateSatisfaction(current, action, currentPackage)
        if (satisfied) {
            consecutiveFailures = 0
            current.status = GoalStatus.COMPLETED
            // Save checkpoint
            checkpointManager?.saveCheckpoint(SubgoalCheckpoint(
                checkpointId = "cp_${current.id}",
                subgoalName = current.title,
                packageName = currentPackage ?: "",
                uiSnapshotHash = pageSignature,
                registers = RegisterBus.snapshot(),
                historyMessageCount = historySize
            ))
            // After the last goal activeIndex equals goals.size, so currentGoal becomes null and
            // later actions are ignored.
            activeIndex++
            goals.getOrNull(activeIndex)?.status = GoalStatus.IN_PROGRESS
        } else {
            consecutiveFailures++
        }
    }

    /**
     * Manually advance to next subgoal.
     * Optional index parameter to jump to a specific subgoal.
     * When called, saves a checkpoint and advances the active goal.
     */
    fun advanceManual(specifiedIndex: Int? = null, historySize: Int = 0) {
        val current = currentGoal ?: return
        current.status = GoalStatus.COMPLETED
        // Save checkpoint
        checkpointManager?.saveCheckpoint(SubgoalCheckpoint(
            checkpointId = "cp_${current.id}",
            subgoalName = current.title,
            packageName = "",
            uiSnapshotHash = 0L,
            registers = RegisterBus.snapshot(),
            historyMessageCount = historySize
        ))
        if (specifiedIndex != null) {
            // goals.size is allowed and means past the end. Goals jumped over keep their status,
            // so isAllCompleted stays false while any is still PENDING.
            activeIndex = specifiedIndex.coerceIn(0, goals.size)
        } else {
            activeIndex = (activeIndex + 1).coerceAtMost(goals.size)
        }
        goals.getOrNull(activeIndex)?.status = GoalStatus.IN_PROGRESS
        consecutiveFailures = 0
    }

    /** Reset consecutive failures without changing active subgoal */
    fun resetFailures() { consecutiveFailures = 0 }

    private fun evaluateSatisfaction(
        goal: TrackedGoal,
        action: ToolExecution,
        currentPackage: String?
    ): Boolean {
        // Check: app package matches expected app
        goal.expectApp?.let {
            // An exact package match wins before the content checks; the substring package check
            // below is the looser fallback.
            if (currentPackage == it) return true
        }

        // Check: content contains completion keyword
        val content = action.content.toString()
        // Checks the content's whole string form, so any key or value containing the title or a
        // keyword counts.
        if (goal.expectKeyword?.let { content.contains(it) } == true ||
            content.contains("SUBGOAL_DONE") ||
            content.contains("subgoal_completed") ||
            content.contains(goal.title)) {
            return true
        }

        // Check: current package contains the expected app
        if (goal.expectApp != null && currentPackage?.contains(goal.expectApp) == true) return true

        return false
    }

    fun formatProgressTree(): String {
        val symbols = goals.map { g ->
            val s = when (g.status) {
                GoalStatus.COMPLETED -> "[✓]"
                GoalStatus.IN_PROGRESS -> "[►]"
                GoalStatus.FAILED -> "[✗]"
                GoalStatus.PENDING -> "[ ]"
                // SKIPPED renders the same as PENDING.
                GoalStatus.SKIPPED -> "[ ]"
            }
            "$s ${g.title}"
        }
        return "Subgoals: ${symbols.joinToString(" -> ")}"
    }

    fun isAllCompleted(): Boolean = goals.isNotEmpty() && goals.all { it.status == GoalStatus.COMPLETED }
}
