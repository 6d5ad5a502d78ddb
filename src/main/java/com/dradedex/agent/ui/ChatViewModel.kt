package com.dradedex.agent.ui

import com.dradedex.agent.cap.sandbox.ImportResult
import com.dradedex.agent.cap.web.KeptPage
import com.dradedex.agent.chat.ConversationStore
import com.dradedex.agent.chat.CurrentChat
import com.dradedex.agent.chat.DeleteImpact
import com.dradedex.agent.chat.SharedFile
import com.dradedex.agent.core.agent.QuoteMessage
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.core.memory.MemoryItem
import com.dradedex.agent.core.memory.MemoryNote
import com.dradedex.agent.core.model.ChatModel
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.skills.SkillNote
import com.dradedex.agent.memory.RunNotes
import com.dradedex.agent.settings.Prerequisites
import com.dradedex.agent.takeover.Takeover
import com.dradedex.agent.task.SteerNote
import com.dradedex.agent.task.SteerState
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/**
 * What the chat sends through: the start of a goal in a conversation, and the attachments the user
 * picks, described for the composer and imported into the conversation's workspace on send.
 */
interface ChatSender {
    fun start(conversationId: String, goal: String)
    suspend fun describe(uris: List<String>): List<PendingAttachment>
    suspend fun import(conversationId: String, uris: List<String>): ImportResult
}

/**
 * The chat screen's model: the open conversation's saved turns joined with its live run into
 * [ui], and the user's moves (send, stop, steer, the status-card controls, the drawer's rename,
 * pin and delete, the learning notes under replies) routed to the handlers it is given.
 *
 * [steers] are each conversation's run activities, [queuedSteers] the steers typed while a run
 * works; [rename] answers what deleting a conversation would also stop.
 */
open class ChatViewModel(
    private val scope: CoroutineScope,
    private val runs: StateFlow<TaskState>,
    private val takeoverStage: StateFlow<Takeover.Stage>,
    private val takeovers: TaskActions,
    private val conversations: ConversationStore,
    busy: StateFlow<Boolean>,
    private val appName: (String) -> String,
    private val taskPreview: StateFlow<Boolean>,
    private val endedRun: StateFlow<String?>,
    private val runIdFor: (String) -> String?,
    private val endedRuns: StateFlow<Map<String, String>>,
    private val capRuntime: () -> Boolean,
    private val visibleTask: StateFlow<String?>,
    private val activeTasks: StateFlow<Set<String>>,
    private val activeGoal: (String) -> String?,
    private val runState: (String) -> StateFlow<TaskState>?,
    private val notes: StateFlow<Map<String, RunNotes>>,
    private val learning: LearningActions,
    private val learnedItems: StateFlow<List<MemoryItem>>,
    private val sandbox: StateFlow<Boolean>,
    private val shared: StateFlow<Map<String, List<SharedFile>>>,
    private val steers: StateFlow<Map<String, List<RunEvent.Activity>>>,
    private val queuedSteers: StateFlow<Map<String, List<SteerNote>>>,
    private val derivingQueue: StateFlow<Set<String>>,
    delete: suspend (String) -> Unit,
    rename: (String) -> DeleteImpact,
    private val webView: StateFlow<KeptPage?>,
    private val onWebClose: () -> Unit,
    private val models: () -> List<ChatModel>,
    send: ChatSender,
    private val stopConversation: (String) -> Unit,
) {
    private val anyBusy = busy
    private val deleteCall = delete
    private val impactOf = rename
    private val sender = send

    private val _ui = MutableStateFlow(ChatUi())
    val ui: StateFlow<ChatUi> = _ui.asStateFlow()

    private val _otherRunning = MutableStateFlow<List<String>>(emptyList())
    /** Conversations with a live run other than the open one. */
    val otherRunning: StateFlow<List<String>> = _otherRunning.asStateFlow()

    /** The web page kept open for a conversation after its run, if any. */
    val keptPage: StateFlow<KeptPage?> get() = webView

    private val _deleted = MutableStateFlow<Set<String>>(emptySet())
    /** Conversations deleted from this screen, hidden at once while the store catches up. */
    val deleted: StateFlow<Set<String>> = _deleted.asStateFlow()

    /** The composer's own part of the state, which no flow outside holds. */
    private data class Local(
        val blocked: List<com.dradedex.agent.settings.Problem>? = null,
        val attachments: List<PendingAttachment> = emptyList(),
        val importing: Boolean = false,
        val rejected: List<ImportResult.Rejected> = emptyList(),
        val quote: ChatQuote? = null,
        val pip: PipUi = PipUi(),
        val attended: Boolean = false,
    )

    private val local = MutableStateFlow(Local())
    private val tick = MutableStateFlow(0)

    init {
        scope.launch {
            merge(
                runs, takeoverStage, anyBusy, taskPreview, endedRun, endedRuns, visibleTask, activeTasks,
                notes, learnedItems, sandbox, shared, steers, queuedSteers, derivingQueue, webView,
                conversations.current, conversations.changes, local, tick,
            ).collect { rebuild() }
        }
    }

    private fun currentId(): String? = (conversations.current.value as? CurrentChat.Open)?.id

    /** Re-reads the open conversation and its run into [ui]. */
    fun refresh() {
        tick.value++
        rebuild()
    }

    private fun rebuild() {
        val id = currentId()
        val l = local.value
        val active = activeTasks.value
        val state = id?.let { runState(it)?.value }
        val live = id != null && id in active
        val exchanges = id?.let { exchangesOf(it, state) }.orEmpty()
        val waiting = state is TaskState.WaitingInput || state is TaskState.WaitingConfirmation ||
            state is TaskState.WaitingTakeover
        _otherRunning.value = active.filter { it != id && it !in _deleted.value }.sorted()
        _ui.value = ChatUi(
            conversationId = id,
            exchanges = exchanges,
            blocked = l.blocked,
            operatingPhone = live && state is TaskState.Running && state.preview != null,
            takeoverStage = if (live) takeoverStage.value else Takeover.Stage.None,
            composer = if (live) ComposerMode.Running else ComposerMode.Idle,
            attachEnabled = sandbox.value,
            attachments = l.attachments,
            importing = l.importing,
            rejectedAttachments = l.rejected,
            overLimit = l.attachments.size > MAX_ATTACHMENTS,
            quote = l.quote,
            pip = l.pip.copy(
                visible = live && taskPreview.value && !l.pip.closed,
                mode = if (waiting && !l.attended) PipMode.NeedsYou else PipMode.Running,
            ),
        )
    }

    /** The saved turns of [id], then its run while the run is not saved as a turn yet. */
    private fun exchangesOf(id: String, state: TaskState?): List<Exchange> {
        val saved = runCatching { conversations.records(id) }.getOrDefault(emptyList()).map { (turn, _) ->
            val runNotes = turn.runId?.let { notes.value[it] }
            Exchange(
                goal = QuoteMessage.words(turn.userText),
                activities = emptyList(),
                status = statusOf(turn.status),
                live = false,
                runId = turn.runId,
                draft = turn.outcome,
                memoryNotes = runNotes?.memoryNotes ?: turn.memoryNotes,
                skillNotes = runNotes?.skillNotes ?: turn.skillNotes,
            )
        }
        return withFiles(id, liveOf(id, state, saved))
    }

    private fun liveOf(id: String, state: TaskState?, saved: List<Exchange>): List<Exchange> {
        if (state == null || state == TaskState.Idle) return saved
        val runId = runIdFor(id)
        if (runId != null && saved.any { it.runId == runId }) return saved
        val goal = activeGoal(id) ?: return saved
        val base = Exchange(QuoteMessage.words(goal), steers.value[id].orEmpty(), ExchangeStatus.Working, true, runId,
            steers = queuedSteers.value[id].orEmpty())
        return saved + reduce(base, state, appName) { it }
    }

    /** The files the agent shared in conversation [id], shown after its last exchange. */
    private fun withFiles(id: String, exchanges: List<Exchange>): List<Exchange> {
        val files = shared.value[id].orEmpty()
        if (files.isEmpty() || exchanges.isEmpty()) return exchanges
        return exchanges.dropLast(1) + exchanges.last().copy(files = files)
    }

    private fun statusOf(status: String): ExchangeStatus = when (status) {
        "done" -> ExchangeStatus.Done
        "failed" -> ExchangeStatus.Failed
        "stopped" -> ExchangeStatus.Stopped
        "waiting", "held" -> ExchangeStatus.Waiting
        "running" -> ExchangeStatus.Working
        else -> ExchangeStatus.Done
    }

    // --- the run of the open conversation ---

    /** The open conversation has a live run. */
    fun busy(): Boolean = currentId()?.let { it in activeTasks.value } ?: false

    /** Another conversation may be opened: none is running, or runs may go on side by side. */
    fun canSwitch(): Boolean = !anyBusy.value || capRuntime()

    /** Where the live exchange is acting, e.g. the app a confirmation is about; null when idle. */
    fun livePlace(exchange: Exchange): String? {
        if (!exchange.live) return null
        val state = currentId()?.let { runState(it)?.value } ?: return null
        return when (state) {
            is TaskState.WaitingConfirmation -> state.foregroundApp?.let(appName)
            is TaskState.WaitingTakeover -> state.item
            is TaskState.Running -> state.tool
            else -> null
        }
    }

    /** The open conversation's goal while it runs, else [fallback]. */
    fun runningGoal(fallback: String): String = currentId()?.let(activeGoal) ?: fallback

    private fun onRun(inRun: (String) -> Unit, plain: () -> Unit) {
        val id = currentId()
        if (id != null && runState(id) != null) inRun(id) else plain()
    }

    fun cancel() = onRun(takeovers::cancelIn, takeovers::cancel)
    fun resume() = onRun(takeovers::resumeIn, takeovers::resume)
    fun skip() = onRun(takeovers::skipIn, takeovers::skip)
    fun takeOver() = onRun(takeovers::takeOverIn, takeovers::takeOver)
    fun handBack() = onRun(takeovers::handBackIn, takeovers::handBack)
    fun finishedMyself() = onRun(takeovers::finishedMyselfIn, takeovers::finishedMyself)
    fun answer(text: String) = onRun({ takeovers.answerIn(it, text) }, { takeovers.answer(text) })
    fun approve(key: Int) = onRun({ takeovers.approveIn(it, key) }, { takeovers.approve(key) })
    fun decline(key: Int) = onRun({ takeovers.declineIn(it, key) }, { takeovers.decline(key) })

    /** The composer's stop: ends the open conversation's turn. */
    fun stopTurn() {
        currentId()?.let(stopConversation)
    }

    /**
     * Sends [text]: refused (false) when it is empty or a blocker of [check] stops tasks. A message
     * typed while the conversation's run waits on a question answers it, while it runs otherwise
     * steers that run; otherwise a new turn starts, with the
     * quote folded in and the staged attachments imported first.
     */
    fun send(text: String, check: Prerequisites.Check): Boolean {
        val l = local.value
        if (text.isBlank() && l.attachments.isEmpty()) return false
        if (!check.canStartTask) {
            local.value = l.copy(blocked = check.blockers.toList())
            return false
        }
        val words = text.trim()
        val goal = l.quote?.let { QuoteMessage.text(it.from, it.text, words) } ?: words
        val id = currentId() ?: conversations.newConversation().also {
            conversations.setCurrent(CurrentChat.Open(it))
        }
        if (id in activeTasks.value) {
            if (runState(id)?.value is TaskState.WaitingInput) takeovers.answerIn(id, goal)
            else takeovers.steer(id, UUID.randomUUID().toString(), goal)
            local.value = l.copy(blocked = null, quote = null)
            return true
        }
        val uris = l.attachments.map { it.uri.toString() }
        local.value = l.copy(blocked = null, quote = null, attachments = emptyList(), rejected = emptyList(),
            importing = uris.isNotEmpty(), pip = PipUi(), attended = false)
        takeovers.show(id)
        if (uris.isEmpty()) {
            sender.start(id, goal)
        } else {
            scope.launch {
                val result = runCatching { sender.import(id, uris) }
                    .getOrElse { ImportResult(emptyList(), uris.map { u -> ImportResult.Rejected(u, it.message ?: "") }) }
                local.value = local.value.copy(importing = false, rejected = result.rejected)
                if (result.imported.isNotEmpty() || goal.isNotBlank()) {
                    sender.start(id, attachedGoal(goal, result.imported))
                }
            }
        }
        return true
    }

    private fun attachedGoal(goal: String, files: List<String>): String =
        if (files.isEmpty()) goal else goal + "\n\n" + files.joinToString("\n") { "[Attached: $it]" }

    /** The steer [messageId] taken back for editing: its text, or null when the run took it already. */
    fun editSteer(messageId: String): String? {
        val id = currentId() ?: return null
        val steer = queuedSteers.value[id]?.firstOrNull { it.id == messageId && it.state == SteerState.Pending }
            ?: return null
        return if (takeovers.withdrawSteer(id, messageId)) steer.text else null
    }

    fun withdrawSteer(messageId: String) {
        currentId()?.let { takeovers.withdrawSteer(it, messageId) }
    }

    // --- composer ---

    fun quote(from: QuoteMessage.From, text: String) {
        local.value = local.value.copy(quote = ChatQuote(from, text))
    }

    fun clearQuote() {
        local.value = local.value.copy(quote = null)
    }

    /** Stages the picked files, described for the composer. */
    fun attach(uris: List<String>) {
        if (uris.isEmpty()) return
        local.value = local.value.copy(importing = true)
        scope.launch {
            val outcome = runCatching { sender.describe(uris) }
            val described = outcome.getOrDefault(emptyList())
            val failed = outcome.exceptionOrNull()?.let { e -> uris.map { u -> ImportResult.Rejected(u, e.message ?: "") } }.orEmpty()
            local.value = local.value.let { l ->
                l.copy(importing = false, rejected = l.rejected + failed,
                    attachments = l.attachments + described.filter { d -> l.attachments.none { it.uri == d.uri } })
            }
        }
    }

    /** Stages [attachment], or unstages it when it is staged; true when it is staged now. */
    fun toggleAttachment(attachment: PendingAttachment): Boolean {
        val l = local.value
        val staged = l.attachments.any { it.uri == attachment.uri }
        local.value = l.copy(attachments = if (staged) l.attachments.filter { it.uri != attachment.uri } else l.attachments + attachment)
        return !staged
    }

    fun removeAttachment(attachmentId: String) {
        local.value = local.value.let { l -> l.copy(attachments = l.attachments.filter { it.uri.toString() != attachmentId }) }
    }

    fun acknowledgeRejectedAttachments() {
        local.value = local.value.copy(rejected = emptyList())
    }

    fun dismissRejected() = acknowledgeRejectedAttachments()

    /** The blocked card's action: the phone-control settings open through [open]. */
    fun openPhoneControl(open: () -> Unit) {
        local.value = local.value.copy(blocked = null)
        open()
    }

    // --- picture-in-picture ---

    private fun pip(change: (PipUi) -> PipUi) {
        local.value = local.value.let { it.copy(pip = change(it.pip)) }
    }

    fun attendPip() {
        local.value = local.value.copy(attended = true)
    }

    fun expandPip() = pip { it.copy(expanded = true) }
    fun collapsePip() = pip { it.copy(expanded = false) }
    fun closePip() = pip { it.copy(closed = true, expanded = false) }
    fun reopenPip() = pip { it.copy(closed = false) }
    fun restorePip() = pip { it.copy(closed = false, expanded = false) }

    // --- conversations ---

    fun newConversation() {
        conversations.setCurrent(CurrentChat.Fresh)
        local.value = Local()
    }

    fun openConversation(id: String) {
        conversations.setCurrent(CurrentChat.Open(id))
        if (id in activeTasks.value) takeovers.show(id)
        local.value = Local()
        refresh()
    }

    /** Opens the running conversation [id], following its run. */
    fun switchTo(id: String) {
        takeovers.show(id)
        openConversation(id)
    }

    /** The drawer's title for another running conversation: its goal, else its stored title. */
    fun sectionTap(id: String): String? = activeGoal(id) ?: conversations.title(id)

    fun setPinned(id: String, pinned: Boolean) {
        conversations.setPinned(id, pinned)
    }

    fun rename(id: String, title: String) {
        conversations.rename(id, title)
    }

    fun renameConversation(id: String, title: String) = rename(id, title)

    /** What deleting [id] would also stop. */
    fun deleteImpact(id: String): DeleteImpact = impactOf(id)

    /** Deletes [id] with its run, schedules and workspace; the drawer hides it at once. */
    fun delete(id: String) {
        _deleted.value = _deleted.value + id
        if (id == currentId()) newConversation()
        scope.launch { deleteCall(id) }
    }

    fun deleteConversation(id: String) = delete(id)

    // --- learning notes ---

    fun noteText(note: MemoryNote): String = note.text(learnedItems.value.firstOrNull { it.id == note.memoryId })

    /** The texts of the memories [ids] a run used, for its timeline; gone ones are left out. */
    fun usedMemoryTexts(ids: List<String>): List<String> =
        ids.mapNotNull { id -> learnedItems.value.firstOrNull { it.id == id }?.content }

    private fun runNotes(runId: String): RunNotes? {
        notes.value[runId]?.let { return it }
        val id = currentId() ?: return null
        val turn = runCatching { conversations.turns(id) }.getOrDefault(emptyList()).lastOrNull { it.runId == runId }
            ?: return null
        return RunNotes(id, runId, turn.memoryNotes, turn.usedMemory, turn.skillNotes)
    }

    private fun saveNotes(runId: String, change: (RunNotes) -> RunNotes) {
        val before = runNotes(runId) ?: return
        scope.launch { learning.save(change(before)) }
    }

    fun approveNote(runId: String, note: MemoryNote) {
        val pending = note.pendingId ?: return
        scope.launch {
            if (learning.approve(pending)) {
                saveNotes(runId) { n -> n.copy(memoryNotes = n.memoryNotes.map { if (it == note) it.copy(pendingId = null) else it }) }
            }
        }
    }

    fun rejectNote(runId: String, note: MemoryNote) {
        scope.launch {
            if (learning.forget(note.memoryId)) {
                saveNotes(runId) { n -> n.copy(memoryNotes = n.memoryNotes - note) }
            }
        }
    }

    fun undoNote(runId: String, note: MemoryNote) {
        val token = note.undoToken ?: return
        scope.launch {
            if (learning.undo(token)) {
                saveNotes(runId) { n -> n.copy(memoryNotes = n.memoryNotes - note) }
            }
        }
    }

    fun viewSkill(note: SkillNote) {
        note.draftId?.let(learning::viewSkill)
    }

    fun restoreSkill(runId: String, note: SkillNote) {
        val name = note.suspended ?: return
        scope.launch {
            learning.restoreSkill(name)
            saveNotes(runId) { n -> n.copy(skillNotes = n.skillNotes.map { if (it == note) it.copy(suspended = null) else it }) }
        }
    }

    fun deleteSkill(runId: String, note: SkillNote) {
        val name = note.suspended ?: return
        scope.launch {
            learning.deleteSkill(name)
            saveNotes(runId) { n -> n.copy(skillNotes = n.skillNotes - note) }
        }
    }

    companion object {
        /** More staged files than this and the composer shows the limit. */
        const val MAX_ATTACHMENTS = 9

        /**
         * Folds a run's [state] into its exchange: working or waiting while it lives, then done,
         * failed or stopped with the answer or reason as its text. [appLabel] names the app a
         * confirmation is about, [toolLabel] the tool the run is using.
         */
        fun reduce(
            exchange: Exchange,
            state: TaskState,
            appLabel: (String) -> String,
            toolLabel: (String) -> String,
        ): Exchange = when (state) {
            TaskState.Idle -> exchange
            is TaskState.Running -> exchange.copy(
                status = ExchangeStatus.Working,
                live = true,
                draft = state.narration ?: state.tool?.let(toolLabel) ?: state.note.ifBlank { null } ?: exchange.draft,
            )
            is TaskState.Held -> exchange.copy(status = ExchangeStatus.Waiting, live = true, draft = state.reason.why.ifBlank { exchange.draft })
            is TaskState.WaitingInput -> exchange.copy(status = ExchangeStatus.Waiting, live = true, draft = state.prompt, waitingOn = state)
            is TaskState.WaitingConfirmation -> exchange.copy(
                status = ExchangeStatus.Waiting,
                live = true,
                draft = listOfNotNull(state.foregroundApp?.let(appLabel), state.request.content).joinToString(": "),
                waitingOn = state,
            )
            is TaskState.WaitingTakeover -> exchange.copy(status = ExchangeStatus.Waiting, live = true, draft = state.message)
            is TaskState.Succeeded -> exchange.copy(status = ExchangeStatus.Done, live = false, draft = state.answer)
            is TaskState.Failed -> exchange.copy(status = ExchangeStatus.Failed, live = false, draft = state.reason)
            TaskState.Cancelled -> exchange.copy(status = ExchangeStatus.Stopped, live = false)
        }
    }
}
