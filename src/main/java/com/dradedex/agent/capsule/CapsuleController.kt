/*
 * Runs the floating overlay drawn over other apps through an accessibility service: start() merges
 * task runs, the capsule mode flag, app visibility, lock state, the service, a tick counter and
 * the kept page into one Snapshot, and render() turns each Snapshot into a pill view, an optional
 * card, a thread and a preview feed. Windows open on the first shown render and are dropped when
 * the model hides the capsule or the owning service changes. Placement comes from a DockArea built
 * from the overlay area, the keyboard top and shadow room, and is skipped while a drag or snap
 * animation runs. Taps, holds and drags change local Compose state and then call refresh(), which
 * re-renders the last Snapshot. Coroutines launch on a main-thread scope, and blocking reads move
 * to IO or Default with withContext and hand their results back.
 */
package com.dradedex.agent.capsule

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewConfiguration
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.dradedex.agent.HanaApp
import com.dradedex.agent.R
import com.dradedex.agent.cap.phone.a11y.MainScreenCapture
import com.dradedex.agent.cap.phone.a11y.OverlayDrag
import com.dradedex.agent.cap.phone.a11y.OverlayHold
import com.dradedex.agent.cap.phone.a11y.OverlayPlacement
import com.dradedex.agent.cap.phone.a11y.OverlayWindow
import com.dradedex.agent.cap.phone.a11y.ScreenAccessibility
import com.dradedex.agent.cap.phone.a11y.ScreenRead
import com.dradedex.agent.cap.phone.a11y.requestScreenShare
import com.dradedex.agent.cap.web.KeptPage
import com.dradedex.agent.cap.web.PageKeeper
import com.dradedex.agent.chat.ConversationStore
import com.dradedex.agent.confirm.ConfirmationNotifier
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.core.assembly.knownTools
import com.dradedex.agent.core.record.RunEvent
import com.dradedex.agent.core.userscreen.CapturedScreen
import com.dradedex.agent.core.userscreen.UserScreenMessage
import com.dradedex.agent.i18n.tr
import com.dradedex.agent.record.RunStore
import com.dradedex.agent.settings.FeatureFlags
import com.dradedex.agent.takeover.TakeoverQueue
import com.dradedex.agent.task.DeviceStateWatcher
import com.dradedex.agent.task.TaskCenterState
import com.dradedex.agent.task.TaskRun
import com.dradedex.agent.task.TaskService
import com.dradedex.agent.ui.ChatCopy
import com.dradedex.agent.ui.ChatViewModel
import com.dradedex.agent.ui.Exchange
import com.dradedex.agent.ui.ExchangeStatus
import com.dradedex.agent.ui.PipTeleportCoordinator
import com.dradedex.agent.ui.ScreenCopy
import com.dradedex.agent.ui.TeleportTakeoverState
import com.dradedex.agent.ui.ToolLabels
import com.dradedex.agent.ui.VoiceCopy
import com.dradedex.agent.ui.haptic.HapticManager
import com.dradedex.agent.ui.haptic.HapticPattern
import com.dradedex.agent.ui.theme.HanaTheme
import com.dradedex.agent.ui.theme.animationsOff
import com.dradedex.agent.voice.HoldToTalk
import com.dradedex.agent.voice.SpeechChoice
import com.dradedex.agent.voice.SpeechFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID

/**
 * Drives the floating capsule overlay: the pill, its card window and the voice panel.
 */
class CapsuleController(
    internal val context: Context,
    internal val tasks: TaskCenterState,
    private val foreground: AppForeground,
    internal val takeoverQueue: TakeoverQueue,
) : SmartAutoDodgeEngine.DodgeClient {
    /**
     * The pill's vertical centre, in pixels, taken when the card opens; cardOrigin uses it so the
     * card scales from the pill.
     */
    private var anchorY = 0
    /** Where the handed-over bar sits, as a fraction of the free travel. */
    private var barFraction = 0f
    /** A capture is in flight. */
    private var capturing = false
    /**
     * The card's drag handle reported through onHandle; applyDrag gives it to the card window as
     * its drag region, or an empty Rect while zoomed or before it is known.
     */
    private var cardHandle: Rect? = null
    /** The detail / chat card, in its own window so it never covers the pill. */
    private var cardWindow: OverlayWindow? = null
    /**
     * The card window's last placed top; a card drag starts from this value.
     */
    private var cardY = 0
    /**
     * Where the pill sat when a drag began; move and end add the finger's offset to it.
     */
    private var dragStartX = 0
    /**
     * Where the pill or card sat vertically when a drag began.
     */
    private var dragStartY = 0
    /**
     * Set between a drag's start and end; place() returns early while it is set, so resize and
     * keyboard events don't move the window under the finger.
     */
    private var dragging = false
    /**
     * True from open() until resetCard(); it keeps alpha at 1 and makes render build a card.
     */
    private var expanded = false
    /**
     * Pending re-run of fade() once the pill has been idle long enough.
     */
    private var fadeJob: Job? = null
    /** A service whose overlays failed to open; the capsule is not drawn on it again. */
    private var failedOn: ScreenAccessibility? = null
    /**
     * Conversation the card keeps to after a task starts in it; cleared by resetCard and when that
     * conversation is deleted.
     */
    private var follow: String? = null
    /**
     * Chat card used when no run decides the card, filled by loadIdle.
     */
    private var idle: CardView.Chat? = null
    /**
     * Collects keyboard positions from the current service; replaced when windows open, cancelled
     * on hide.
     */
    private var imeJob: Job? = null
    /**
     * Top edge of the keyboard from the overlay host, or null when none is up; area() keeps the
     * pill and card above it, and captureScreen waits for it to turn null.
     */
    internal var imeTop: Int? = null
    /**
     * Last rendered Snapshot; refresh() renders it again after local state changes.
     */
    private var last: Snapshot? = null
    /**
     * Wall-clock time of the last wake(); fade() measures idleness from it.
     */
    private var lastActive = 0L
    /**
     * Kind, pill flag and counts of the last shown view; render compares them to choose between
     * waking the pill and letting the fade run on.
     */
    private var look: Any? = null
    /**
     * Incremented for each note so every note gets a distinct id.
     */
    private var noteCount = 0
    /**
     * Clears the current note after its duration.
     */
    private var noteJob: Job? = null
    /** The voice panel window. */
    private var panelWindow: OverlayWindow? = null
    /**
     * All stored turns of threadOf with the places each run visited, as last loaded; null until a
     * load for the current thread finishes.
     */
    private var past: List<PastTurn>? = null
    /**
     * Title of threadOf as loaded with the past turns; overrides the built thread's title when
     * present.
     */
    private var pastTitle: String? = null
    /**
     * Top of the pill window as last placed or snapped; the voice panel and card anchor are
     * measured from it.
     */
    private var placedY = 0
    /**
     * Collects frames into preview for the key in previewKey.
     */
    private var previewJob: Job? = null
    /**
     * Run key, or "kept:" plus a page id, whose frames feed preview; watchPreview and watchKept
     * return early when asked for the same key.
     */
    private var previewKey: String? = null
    /**
     * Running side-snap animation; place() and drags defer to it.
     */
    private var snap: ValueAnimator? = null
    /**
     * Idle chat loading in the background during a talk begun from idle; spoken() awaits it on
     * success and cancels it otherwise.
     */
    private var talkIdle: Deferred<CardView.Chat>? = null
    /**
     * Pending single-tap expand; a second tap, a talk or a non-idle tap cancels it.
     */
    private var tapJob: Job? = null
    /**
     * Run whose takeover the teleport coordinator was last told about; null when no run waits.
     */
    private var teleportRunKey: String? = null
    /**
     * The in-flight loadPast coroutine; each new load cancels the previous one.
     */
    private var threadJob: Job? = null
    /**
     * Run keys and active flags of the thread's conversation at the last load; a change triggers a
     * reload of past turns.
     */
    private var threadMark: Any? = null
    /**
     * Conversation the thread shows; loads that finish for another id are dropped.
     */
    private var threadOf: String? = null
    /**
     * Delay job that bumps ticks when the model's next change is due.
     */
    private var tick: Job? = null
    /**
     * The pill window; null whenever the capsule is hidden or its service went away.
     */
    private var window: OverlayWindow? = null
    /** Which accessibility service currently owns the overlay windows. */
    private var windowOn: ScreenAccessibility? = null

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the rest; Main.immediate runs a
     * launch at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The model gets reasonLabel to turn takeover reason codes into text.
     */
    private val model: CapsuleModel = CapsuleModel(::reasonLabel)
    /**
     * Holds the persisted dock, card fraction and capsule mode.
     */
    internal val flags = FeatureFlags.get(context)
    private val toolLabels: ToolLabels by lazy { ToolLabels(knownTools()) }
    /** package -> label, cached per controller. */
    private val appLabels = HashMap<String, String>()
    /** Per-run event folds. */
    internal val exchanges = HashMap<String, Exchange>()
    /**
     * Compose state read by the overlay composables, so setting it recomposes the windows.
     */
    private var view by mutableStateOf<CapsuleView.Shown?>(null)
    private var card by mutableStateOf<CardView?>(null)
    internal var preview by mutableStateOf<Bitmap?>(null)
    internal var zoomed by mutableStateOf(false)
    internal val teleportCoordinator = PipTeleportCoordinator()
    internal var audioAmplitude by mutableStateOf(0f)
    /**
     * Pill side and height fraction, loaded from and saved to the flags.
     */
    internal var dock by mutableStateOf(flags.capsuleDock())
    /**
     * Card input state: open flag, draft text and any attached screen shot.
     */
    internal var inputUi by mutableStateOf(CardInputUi())
    /**
     * Bumped after each screen shot that passed its checks.
     */
    internal var flash by mutableIntStateOf(0)
    /**
     * Uses the platform's double-tap timeout as the window between taps.
     */
    private val taps = DoubleTap(ViewConfiguration.getDoubleTapTimeout().toLong())
    /**
     * Finished or failed speech comes back through spoken().
     */
    internal val talk = CapsuleTalk(
        context,
        { (context.applicationContext as HanaApp).voice },
        scope,
        ::spoken,
    )
    /**
     * A short message that takes over the pill until noteJob clears it.
     */
    private var note by mutableStateOf<CapsuleNote?>(null)
    internal var thread by mutableStateOf<ChatThread?>(null)
    /** How many past turns the thread shows; grows by a page on "load earlier". */
    private var shownTurns = 10
    /** runId -> the places that run's activity visited. */
    private val placesOf = HashMap<String, List<String>>()
    private val runStore: RunStore by lazy { RunStore(context) }
    /**
     * Max card height in pixels from CardDocking; CardOverlay converts it to dp, and 0 leaves the
     * height unspecified.
     */
    private var cardHeight by mutableIntStateOf(0)
    /**
     * Card's vertical position as a fraction, loaded from the flags and saved when a card drag
     * ends.
     */
    private var cardFraction = flags.capsuleCardFraction()
    /**
     * Pill opacity, set by fade().
     */
    internal var alpha by mutableStateOf(1f)
    /** The card is animating its leave. */
    private var closing by mutableStateOf(false)
    /**
     * Set by OverlayMotion's last callback; while a card exists and is not closing, the pill
     * composable draws nothing once this is true.
     */
    private var cardOut by mutableStateOf(false)
    /** The card window's actual top, for the card's transform origin. */
    private var cardTop by mutableIntStateOf(0)
    /**
     * Bumped by schedule(); its value is ignored, it only makes the merged flow in start() emit
     * again so render runs at the model's next change time.
     */
    internal val ticks = MutableStateFlow(0)
    /**
     * True while windows are open and a view is shown; overlayBounds returns null otherwise.
     */
    private val _showing = MutableStateFlow(false)
    val showing: StateFlow<Boolean> = _showing.asStateFlow()

    /**
     * Drags the card window up and down only; the pill stays put.
     */
    private val cardDrag = object : OverlayDrag {
        override fun start() {
            dragging = true
            dragStartY = cardY
        }

        override fun move(dx: Float, dy: Float) {
            // area() is limited by the keyboard while base ignores it; dragY gets both plus the
            // full card height, so the card follows the finger within the room left above the
            // keyboard.
            val w = cardWindow ?: return
            val bounds = area() ?: return
            if (!dragging) return
            val base = area(false) ?: bounds
            w.place(
                OverlayPlacement(
                    Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                    0,
                    CardDocking.dragY(dragStartY, dy, base, bounds, cardFull(base), w.height),
                )
            )
        }

        // Only a drag that started turns into a stored position: release maps the dropped top to a
        // fraction, which is persisted and re-applied through place().
        override fun end(dx: Float, dy: Float) {
            val w = cardWindow
            val bounds = area()
            val wasDragging = dragging
            dragging = false
            if (wasDragging && w != null && bounds != null) {
                val base = area(false) ?: bounds
                val full = cardFull(base)
                cardFraction = CardDocking.release(
                    CardDocking.dragY(dragStartY, dy, base, bounds, full, w.height),
                    base,
                    full,
                )
                flags.setCapsuleCardFraction(cardFraction)
                place()
            }
        }
    }

    private val drag = object : OverlayDrag {
        // Cancels a running snap so it can't fight the finger, and starts from the docked x, where
        // the pill is actually drawn.
        override fun start() {
            val w = window ?: return
            val bounds = area() ?: return
            snap?.cancel()
            wake()
            dragging = true
            dragStartX = CapsuleDocking.dockedX(dock.side, bounds, w.width)
            dragStartY = placedY
        }

        // The bar moves only vertically and stays centred; the pill moves freely within the area
        // until release.
        override fun move(dx: Float, dy: Float) {
            val w = window ?: return
            val bounds = area() ?: return
            if (!dragging) return
            val y = CapsuleDocking.fitY(dragStartY + dy.toInt(), bounds, w.height)
            if (isBar()) {
                w.place(OverlayPlacement(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, y))
            } else {
                w.place(
                    OverlayPlacement(
                        Gravity.TOP or Gravity.LEFT,
                        CapsuleDocking.dragX(dragStartX + dx.toInt(), bounds, w.width),
                        y,
                    )
                )
            }
        }

        // The bar stores its drop as barFraction of the free travel; the pill releases into a side
        // and fraction, persists them, and animates from the drop x to that side's edge.
        override fun end(dx: Float, dy: Float) {
            val w = window
            val bounds = area()
            if (dragging && w != null && bounds != null) {
                dragging = false
                val y = CapsuleDocking.fitY(dragStartY + dy.toInt(), bounds, w.height)
                if (isBar()) {
                    barFraction = CapsuleDocking.fraction(y, bounds, dp(BAR_DP))
                    place()
                    return
                }
                val x = CapsuleDocking.dragX(dragStartX + dx.toInt(), bounds, w.width)
                dock = CapsuleDocking.release(x, y, w.width, w.height, bounds)
                flags.setCapsuleDock(dock)
                snapTo(x, y, CapsuleDocking.dockedX(dock.side, bounds, w.width))
                return
            }
            // Cleared even when the window or area vanished mid-drag, so place() is not blocked
            // for good.
            dragging = false
        }
    }

    /** Hold the pill to talk; lifting the finger decides what happens to the speech. */
    private val talkHold = object : OverlayHold {
        // Marks the talk as started by touch, which move, end and cancel check before acting.
        override fun start(rawX: Float, rawY: Float) {
            beginTalk(true)
        }

        override fun move(rawX: Float, rawY: Float) {
            // TARGET_SLOP_DP sets how close the finger must come to a target to count.
            if (talk.byTouch) talk.move(rawX, rawY, dp(TARGET_SLOP_DP))
        }

        override fun end(rawX: Float, rawY: Float) {
            if (!talk.byTouch) return
            // CapsuleVoice.drop picks send, edit or cancel from where the finger lifted relative
            // to the talk's cancel and edit positions.
            talk.finish(CapsuleVoice.drop(rawX, rawY, talk.cancelAt, talk.editAt, dp(TARGET_SLOP_DP)))
        }

        override fun cancel() {
            if (talk.byTouch) talk.abort()
        }
    }

    /**
     * Card button handlers, given this controller to act on.
     */
    internal val actions: CardActions = CapsuleControllerActions(this)

    /**
     * Read from the app on each access.
     */
    internal val keeper: PageKeeper get() = (context.applicationContext as HanaApp).pageKeeper

    /**
     * Starts the long-lived collectors; it is expected to be called once per controller.
     */
    fun start() {
        val screen = DeviceStateWatcher(context) { -1 }
        scope.launch {
            // The inner combine builds a Snapshot from the five live sources; the outer one adds
            // the tick counter and the kept page, so a tick or page change re-renders too.
            combine(
                combine(
                    capsuleRuns(tasks.runs),
                    flags.capsuleModeChanges(),
                    foreground.visible,
                    screen.locked,
                    ScreenAccessibility.instance,
                ) { runs, mode, visible, locked, service ->
                    Snapshot(runs, mode, visible, locked, service)
                },
                ticks,
                keeper.page,
            ) { snapshot, _, page -> snapshot.copy(kept = page) }
                .collect(::render)
        }
        scope.launch {
            // The panel covers the screen only while talking and not released, and stays visible
            // for the whole active talk.
            snapshotFlow { talk.active to talk.released }.collect { (active, released) ->
                panelWindow?.setFullScreen(active && !released)
                panelWindow?.setVisible(active)
                if (active) wake()
            }
        }
        scope.launch {
            // A summary starting or ending changes what the thread shows.
            tasks.summarizing.collect { rebuildThread() }
        }
        scope.launch {
            // A deleted conversation must leave the model, the followed id and the idle chat.
            ConversationStore.shared(context).deletions.collect(::forget)
        }
        scope.launch {
            // A stored change to the conversation the thread shows reloads its past turns.
            ConversationStore.shared(context).changes.collect { id ->
                if (id == threadOf) loadPast(id)
            }
        }
        context.registerComponentCallbacks(object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) {
                // Placed once right away and once after ROTATE_SETTLE_MS, since the overlay area
                // may still be changing right after a rotation.
                place()
                // Place again once the rotated screen has settled.
                scope.launch {
                    delay(ROTATE_SETTLE_MS)
                    place()
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onLowMemory() {}
        })
    }

    private fun runs(): Flow<List<CapsuleRun>> {
        var previous: List<CapsuleRun> = emptyList()
        return tasks.runs.flatMapLatest { list ->
            if (list.isEmpty()) {
                previous = emptyList()
                flowOf(previous)
            } else {
                combine(list.map { run ->
                    combine(run.state, run.activities) { state, acts ->
                        CapsuleRun(run.key, run.conversationId, state, run.takeoverStage.value, run.goal, exchange(run, state, acts))
                    }
                }) { built -> built.toList().also { previous = it } }
            }
        }
    }

    /**
     * An unseen run starts as a Working exchange for its goal; the latest activity list replaces
     * the stored one, ChatViewModel.reduce applies the state with app and tool labels, and the
     * result is cached under the run key.
     */
    internal fun exchange(r: TaskRun, s: TaskState, acts: List<RunEvent.Activity>): Exchange {
        val base = exchanges[r.key] ?: Exchange(r.goal, emptyList(), ExchangeStatus.Working, true)
        val reduced = ChatViewModel.reduce(base.copy(activities = acts), s, ::appLabel, toolLabels::label)
        exchanges[r.key] = reduced
        return reduced
    }

    /**
     * Runs on every Snapshot and after each refresh(); it decides whether the capsule shows, what
     * the card holds, which frames feed the preview, and when the next timed change falls.
     */
    private fun render(s: Snapshot) {
        last = s
        val service = s.service
        // The service died (or was replaced) under a live overlay: its windows are gone with it.
        val owner = windowOn
        if (owner != null && owner !== service) {
            talk.abort()
            window = null
            cardWindow = null
            panelWindow = null
            windowOn = null
        }
        // Overlays count as possible only when a service exists and it is not the one whose
        // windows failed to open.
        val inputs = CapsuleInputs(
            s.runs,
            s.mode,
            s.hanaInForeground,
            !s.locked,
            service != null && service !== failedOn,
            expanded,
            s.kept,
        )
        // Any result other than Shown is handled as hidden.
        val shown = model.update(inputs, System.currentTimeMillis()) as? CapsuleView.Shown
        // Re-arms the tick so render runs again when the model's view is due to change, even with
        // no new input.
        schedule(model.nextChangeAt)
        if (shown != null && service != null) {
            // The handed-over bar never carries a card.
            if (shown.kind == CapsuleKind.HandedOver) resetCard()
            view = shown
            // CapsuleCards.of picks the card from the card runs, the followed conversation, the
            // idle chat and the kept page.
            card = if (expanded) CapsuleCards.of(model.cardRuns(), follow, idle, s.kept) else null
            // A card with nothing to show collapses rather than opening empty.
            if (expanded && card == null) resetCard()
            updateThread(card as? CardView.Chat, s.runs)
            // The keyboard input closes when the new card offers no input.
            if (inputUi.open && card?.let { CapsuleCards.input(it) } == null) closeInput()
            val detail = card as? CardView.Detail
            val kept = card as? CardView.Kept
            // The first run waiting for takeover with a teleport-eligible reason drives the
            // coordinator.
            val waitingRun = s.runs.firstOrNull {
                val state = it.state
                state is TaskState.WaitingTakeover &&
                    PipTeleportCoordinator.isTeleportEligibleReason(state.reason)
            }
            if (waitingRun != null) {
                val takeoverState = waitingRun.state as TaskState.WaitingTakeover
                // A different run or a new reason counts as a change; while autoRestored is false
                // the teleport is requested again on every render.
                val changed =
                    teleportRunKey != waitingRun.key ||
                        teleportCoordinator.state.value.reason != takeoverState.reason
                teleportRunKey = waitingRun.key
                if (!teleportCoordinator.state.value.autoRestored ||
                    changed
                ) {
                    teleportCoordinator.teleportForTakeover(
                        takeoverState.reason,
                        takeoverState.message,
                        preview,
                    )
                }
            } else if (teleportRunKey != null) {
                teleportRunKey = null
                teleportCoordinator.onTakeoverResolved()
            }
            val teleporting: String? = if (teleportCoordinator.state.value.active) {
                teleportRunKey
            } else {
                null
            }
            when {
                kept != null -> watchKept(kept.page.page.id)
                detail != null && CapsuleCards.showsScreen(detail.content) -> watchPreview(detail.run.run.key)
                teleporting != null -> watchPreview(teleporting)
                else -> watchPreview(null)
            }
            // Opens windows on the first shown render; if that fails the capsule stays hidden and
            // showing reports false, and failedOn keeps later renders from trying the same
            // service.
            if ((window ?: openWindows(service)) == null) {
                view = null
                card = null
                _showing.value = false
                return
            }
            // Reattaches the drag and hold handlers since the view kind, and with it canTalk, may
            // have changed.
            applyDrag()
            place()
            // A change in the pill's look wakes it; otherwise the fade clock keeps running.
            val nextLook = listOf(shown.kind, shown.pill, shown.count, shown.needCount)
            if (nextLook != look) {
                look = nextLook
                wake()
            } else {
                fade()
            }
            _showing.value = true
        } else {
            hide()
        }
    }

    /**
     * Opens the voice panel (not touchable, hidden at first) and the pill, then the card window
     * only if the pill opened, with outside() given to its open call.
     */
    private fun openWindows(service: ScreenAccessibility): OverlayWindow? {
        val host = service.overlays()
        val panel = host.open(OverlayPlacement(Gravity.TOP or Gravity.LEFT), touchable = false) {
            VoicePanelOverlay()
        }
        panel?.setVisible(false)
        val pill = host.open(OverlayPlacement(Gravity.TOP or Gravity.RIGHT)) { CapsuleOverlay() }
        val cardW = pill?.let {
            host.open(OverlayPlacement(Gravity.TOP or Gravity.CENTER_HORIZONTAL), ::outside) { CardOverlay() }
        }
        // Pill and card are both required; the panel may be null, and canTalk then stays false.
        if (pill != null && cardW != null) {
            window = pill
            cardWindow = cardW
            panelWindow = panel
            windowOn = service
            for (w in listOf(pill, cardW)) {
                // Both windows re-place on resize and count any touch as activity.
                w.onResize(::place)
                w.onTouch(::wake)
            }
            cardW.onBack(::back)
            watchIme(service)
            // Registers for smart dodging only once windows are up; hide() unregisters.
            SmartAutoDodgeEngine.registerClient(this)
            return pill
        }
        // Closes whatever did open and records the service as failed.
        pill?.close()
        panel?.close()
        failedOn = service
        Log.w(TAG, "capsule overlay unavailable, falling back to notifications")
        return null
    }

    private fun refresh() {
        last?.let { render(it) }
    }

    /**
     * Called for deleted conversations; an open card whose idle chat was the deleted one falls
     * back to a blank chat, a closed one drops it.
     */
    private fun forget(id: String) {
        model.forget(id)
        if (follow == id) follow = null
        if (idle?.conversationId == id) {
            idle = if (expanded) CardView.Chat(null) else null
        }
        refresh()
    }

    /**
     * Stops every job, the talk and any note before closing the three windows, then clears the
     * view and card so the composables draw nothing.
     */
    private fun hide() {
        SmartAutoDodgeEngine.unregisterClient(this)
        tapJob?.cancel()
        taps.reset()
        snap?.cancel()
        fadeJob?.cancel()
        look = null
        imeJob?.cancel()
        imeJob = null
        imeTop = null
        dragging = false
        talk.abort()
        talkIdle = null
        noteJob?.cancel()
        note = null
        panelWindow?.setFullScreen(false)
        panelWindow?.setVisible(false)
        window?.close()
        window = null
        cardWindow?.close()
        cardWindow = null
        panelWindow?.close()
        panelWindow = null
        windowOn = null
        view = null
        resetCard()
        card = null
        _showing.value = false
    }

    /**
     * Returns every card field to its closed value; watchPreview(null) stops frames and
     * updateThread(null) clears the thread.
     */
    private fun resetCard() {
        expanded = false
        closing = false
        cardOut = false
        follow = null
        zoomed = false
        cardHandle = null
        closeInput()
        inputUi = inputUi.collapsed()
        watchPreview(null)
        updateThread(null, emptyList())
    }

    /**
     * Making the card window focusable lets the keyboard reach the input; closeInput reverses it.
     */
    internal fun openInput() {
        if (inputUi.open) return
        cardWindow?.setFocusable(true)
        inputUi = inputUi.copy(open = true)
    }

    private fun closeInput() {
        if (!inputUi.open) return
        inputUi = inputUi.copy(open = false)
        cardWindow?.setFocusable(false)
    }

    /**
     * Back undoes the innermost layer first: the input, then the zoom, then the card.
     */
    internal fun back() {
        if (inputUi.open) {
            closeInput()
        } else if (zoomed) {
            zoom(false)
        } else if (expanded) {
            collapse()
        }
    }

    internal fun zoom(on: Boolean) {
        zoomed = on
        applyDrag()
    }

    /**
     * Needs a card that takes input and either text or a shot; the input is cleared before sending
     * so a second tap can't send twice.
     */
    internal fun send() {
        val text = inputUi.draft.trim()
        val shot = inputUi.screen?.shot
        val target = card ?: return
        val kind = CapsuleCards.input(target)?.kind ?: return
        if (text.isEmpty() && shot == null) return
        inputUi = CardInputUi()
        cardWindow?.setFocusable(false)
        // A shot goes through deliver, which checks share grants; plain text goes straight to
        // submit.
        if (shot != null) {
            deliver(target, kind, shot, text)
        } else {
            submit(target, kind, text, CapsuleCards.conversationOf(target))
        }
        refresh()
    }

    /**
     * freshFor is only used by Start; the run-bound kinds do nothing when the card has no run, as
     * with a kept page.
     */
    private fun submit(target: CardView, kind: CardInputKind, text: String, freshFor: String?) {
        val own = when (target) {
            is CardView.Detail -> target.run.run
            is CardView.Chat -> target.run?.run
            is CardView.Kept -> null
        }
        when (kind) {
            CardInputKind.Steer -> own?.let {
                // Steer starts a new task in the run's conversation under a fresh random id.
                TaskService.start(context, text, it.conversationId, UUID.randomUUID().toString())
            }
            CardInputKind.Answer -> own?.let { TaskService.answer(context, text, it.key) }
            CardInputKind.Continue -> own?.let { startIn(it.conversationId, text) }
            // Start uses the card's conversation or creates a new one, then follows it.
            CardInputKind.Start -> startIn(freshFor ?: ConversationStore.shared(context).newConversation(), text)
        }
    }

    /**
     * Sends a captured screen with the typed words, once every app it shows may still be shared.
     */
    private fun deliver(target: CardView, kind: CardInputKind, shot: CapturedScreen, text: String) {
        val access = (context.applicationContext as HanaApp).appAccess.current()
        // An empty source list is handled like an expired grant, so a shot with no known source
        // app is never sent.
        if (shot.sourcePackages.isEmpty() || !shot.sourcePackages.all { access.canShare(it) }) {
            inputUi = inputUi.copy(screen = null)
            Toast.makeText(context, tr(R.string.appaccess_share_expired), Toast.LENGTH_SHORT).show()
            return
        }
        // A card without a conversation gets a new one, and the screen is saved under it.
        val freshFor = CapsuleCards.conversationOf(target) ?: ConversationStore.shared(context).newConversation()
        scope.launch {
            // A failed save is only logged; nothing is sent.
            val saved = runCatching {
                (context.applicationContext as HanaApp).userScreens.save(freshFor, shot)
            }.onFailure {
                Log.w(TAG, "could not save the screen", it)
            }.getOrNull() ?: return@launch
            // The grants may have changed while the file was written.
            val now = (context.applicationContext as HanaApp).appAccess.current()
            if (shot.sourcePackages.any { !now.canShare(it) }) {
                inputUi = inputUi.copy(screen = null)
                Toast.makeText(context, tr(R.string.appaccess_share_expired), Toast.LENGTH_SHORT).show()
                return@launch
            }
            // The message is built from the saved screen's id and the typed words, then submitted
            // like text.
            submit(target, kind, UserScreenMessage.compose(saved.id, text), freshFor)
            refresh()
        }
    }

    /**
     * The double-tap path: sends the screen with no words to the card that would open now, or to a
     * new chat.
     */
    internal fun sendScreen() {
        view ?: return
        if (capturing) return
        scope.launch {
            val shot = captureScreen() ?: return@launch
            val target = CapsuleCards.of(model.cardRuns(), follow, idle) ?: CardView.Chat(null)
            val kind = CapsuleCards.input(target)?.kind ?: CardInputKind.Start
            deliver(target, kind, shot, "")
        }
    }

    /**
     * Decodes the JPEG into a thumbnail off the main thread and attaches it only if the card is
     * still open when done.
     */
    internal fun captureForCard() {
        if (capturing) return
        scope.launch {
            val shot = captureScreen() ?: return@launch
            val thumb = withContext(Dispatchers.Default) {
                BitmapFactory.decodeByteArray(shot.jpeg, 0, shot.jpeg.size).asImageBitmap()
            }
            if (expanded) inputUi = inputUi.copy(screen = PendingScreen(shot, thumb))
        }
    }

    private suspend fun captureScreen(): CapturedScreen? {
        // Hides the window while the block runs, unless it has no height to hide.
        suspend fun <T> hidden(window: OverlayWindow, block: suspend () -> T): T =
            if (window.height > 0) window.hiddenWhile(block) else block()

        // Needs the owning service and both windows; otherwise nothing is captured.
        val accessibility = windowOn ?: return null
        val pill = window ?: return null
        val cardW = cardWindow ?: return null
        // Set for the whole capture so taps, talk and a second capture are refused meanwhile.
        capturing = true
        try {
            // Let the keyboard leave before the shot.
            if (inputUi.open) {
                closeInput()
                withTimeoutOrNull(IME_GONE_MS) {
                    while (imeTop != null) delay(IME_POLL_MS)
                }
            }
            val store = (context.applicationContext as HanaApp).appAccess
            // Aborts when the source apps can't be read, when this app is among them, or when app
            // access is unavailable.
            val sources = MainScreenCapture.sourcePackages(accessibility) ?: return null
            if (sources.contains(context.packageName) || !store.current().available) return null
            // Asks for each ungranted app in turn; any refusal aborts the capture.
            for (pkg in sources) {
                if (!store.current().canShare(pkg)) {
                    val appName = appLabel(pkg)
                    if (!requestScreenShare(accessibility, store, pkg, appName)) return null
                }
            }
            // Run inside the pill's hiding, this hides the card as well, so neither shows in the
            // shot; sources and grants are checked again right before the shot is taken.
            val capture: suspend () -> Pair<ScreenAccessibility.MainShot, ScreenRead>? = {
                hidden(cardW) {
                    if (MainScreenCapture.sourcePackages(accessibility) != sources ||
                        sources.any { !store.current().canShare(it) }
                    ) {
                        null
                    } else {
                        accessibility.mainShot() to accessibility.read()
                    }
                }
            }
            val (shot, read) = hidden(pill, capture) ?: return null
            // The screen or the grants changed during the shot: drop it.
            if (MainScreenCapture.sourcePackages(accessibility) != sources ||
                sources.any { !store.current().canShare(it) }
            ) {
                (shot as? ScreenAccessibility.MainShot.Ok)?.bitmap?.recycle()
                return null
            }
            // Marks a successful shot and wakes the pill.
            flash++
            wake()
            // The overlay insets are passed so the build can account for the system bars.
            val area = accessibility.overlays().area()
            val result = MainScreenCapture.build(
                accessibility,
                shot,
                read,
                area.insetTop,
                area.insetBottom,
            ) { ConfirmationNotifier.appLabel(context, it) }
            // Grants and sources are checked a last time after the build, which may take a while.
            if (sources.any { !store.current().canShare(it) }) return null
            if (MainScreenCapture.sourcePackages(accessibility) != sources) return null
            val captured = (result as? MainScreenCapture.Result.Captured)?.shot ?: return null
            return CapturedScreen(captured.jpeg, captured.screen, sources)
        } finally {
            capturing = false
        }
    }

    /** Starts a task in the conversation and keeps the card on it. */
    private fun startIn(conversationId: String, text: String) {
        TaskService.start(context, text, conversationId)
        follow = conversationId
        val current = idle
        // Keeps the idle chat's title when it already targets this conversation; otherwise titles
        // it from the typed text.
        idle = current?.let {
            CardView.Chat(
                conversationId,
                title = if (it.target == conversationId) it.title else ScreenCopy.plain(text),
            )
        }
    }

    /**
     * The card opens only after the idle chat has loaded, so it never opens on a stale one.
     */
    private fun openIdle() {
        scope.launch {
            idle = loadIdle()
            open()
            refresh()
        }
    }

    /**
     * Any failure reading the store yields a blank chat.
     */
    private suspend fun loadIdle(): CardView.Chat = withContext(Dispatchers.IO) {
        runCatching {
            val store = ConversationStore.shared(context)
            val newest = store.list().firstOrNull()?.let { summary ->
                CardView.Chat(summary.id, title = summary.title?.let { ScreenCopy.plain(it) })
            }
            // Chooses between the store's current chat and the newest listed one; titles fall back
            // to the first turn's user text.
            CapsuleIdle.chat(store.currentChat(), newest) { id ->
                (store.title(id) ?: store.turns(id).firstOrNull()?.userText)?.let { ScreenCopy.plain(it) }
            }
        }.getOrElse { CardView.Chat(null) }
    }

    /**
     * Keeps the thread in step with the chat card and reloads past turns only when needed.
     */
    private fun updateThread(chat: CardView.Chat?, list: List<CapsuleRun>) {
        val target = chat?.target
        // Without a target everything resets; a chat card still gets an empty thread so it can
        // draw.
        if (target == null) {
            threadJob?.cancel()
            threadOf = null
            past = null
            threadMark = null
            shownTurns = 10
            thread = if (chat != null) ChatThread(emptyList()) else null
            return
        }
        // For example [("r1", true)] becoming [("r1", false)] when run r1 ends differs, so the
        // stored turns are reloaded.
        val mark = list
            .filter { it.conversationId == target }
            .map { it.key to TaskService.isActive(it.state) }
        // A new conversation drops the old turns and page size before loading.
        if (target != threadOf) {
            threadOf = target
            past = null
            shownTurns = 10
            thread = null
        }
        // Reload the past turns only when the conversation's runs start or stop.
        if (mark != threadMark) {
            threadMark = mark
            loadPast(target)
        }
        rebuildThread()
    }

    /**
     * Waits until both a thread target and its past turns exist.
     */
    private fun rebuildThread() {
        val threadOf = threadOf ?: return
        val past = past ?: return
        // Runs whose ids already appear in stored turns are left out of the live tail, so a run is
        // not listed twice.
        val live = CapsuleThreads.liveTail(
            model.cardRuns(),
            threadOf,
            past.mapNotNull { it.turn.runId }.toSet(),
        )
        val built = CapsuleThreads.build(past, shownTurns, live, tasks.summarizing.value) {
            CapsuleThreads.places(it.run.exchange?.activities ?: emptyList(), ::appLabel)
        }
        thread = pastTitle?.let { built.copy(title = it) } ?: built
    }

    /**
     * Cancels the previous load so only the latest result lands; placesOf and shownTurns are
     * copied first so the IO block reads no main-thread fields.
     */
    private fun loadPast(id: String) {
        threadJob?.cancel()
        val known = HashMap(placesOf)
        val n = shownTurns
        threadJob = scope.launch {
            val (turns, found) = withContext(Dispatchers.IO) {
                val all = ConversationStore.shared(context).turns(id)
                val fresh = HashMap<String, List<String>>()
                // Places are computed only for the last n turns and only for runs not yet cached.
                for (turn in all.takeLast(n)) {
                    val runId = turn.runId ?: continue
                    if (runId !in known) fresh[runId] = placesIn(runId)
                }
                all to fresh
            }
            val title = withContext(Dispatchers.IO) { ConversationStore.shared(context).title(id) }
            // Found places are cached even when the result is dropped below.
            placesOf.putAll(found)
            // The thread moved to another conversation during the load.
            if (threadOf != id) return@launch
            pastTitle = title
            past = turns.map { turn -> PastTurn(turn, turn.runId?.let { placesOf[it] } ?: emptyList()) }
            rebuildThread()
        }
    }

    /**
     * Rebuilds a run's visited places from its recorded activity events; any read failure gives an
     * empty list.
     */
    private fun placesIn(runId: String): List<String> =
        runCatching {
            CapsuleThreads.places(runStore.events(runId).filterIsInstance<RunEvent.Activity>()) {
                ConfirmationNotifier.appLabel(context, it)
            }
        }.getOrDefault(emptyList())

    /**
     * Grows the page by 10 only when more turns are stored than shown; with 14 stored and 10 shown
     * it shows 20 and reloads.
     */
    internal fun loadEarlier() {
        val threadOf = threadOf ?: return
        val past = past ?: return
        if (past.size <= shownTurns) return
        shownTurns += 10
        loadPast(threadOf)
    }

    private fun watchIme(service: ScreenAccessibility) {
        imeJob?.cancel()
        imeJob = scope.launch {
            service.overlays().imeTop().collect { top ->
                imeTop = top
                place()
            }
        }
    }

    /**
     * A null time cancels; a time already past gives a negative delay, which returns at once.
     */
    private fun schedule(at: Long?) {
        tick?.cancel()
        tick = at?.let {
            scope.launch {
                delay(it - System.currentTimeMillis())
                ticks.value = ticks.value + 1
            }
        }
    }

    /**
     * Records activity and recomputes the alpha.
     */
    internal fun wake() {
        lastActive = System.currentTimeMillis()
        fade()
    }

    /**
     * Reschedules itself once, when 3 s have passed since the last wake, so alpha can drop; woken
     * 1200 ms ago, it waits 1800 ms and recomputes. An open card stays fully opaque with no timer.
     */
    private fun fade() {
        fadeJob?.cancel()
        val shown = view ?: return
        val idleFor = System.currentTimeMillis() - lastActive
        alpha = if (expanded) 1f else CapsuleFade.alpha(shown.kind, shown.needCount, shown.pill, idleFor)
        if (!expanded && idleFor < 3000L) {
            fadeJob = scope.launch {
                delay(3000L - idleFor)
                fade()
            }
        }
    }

    /**
     * Shows the run's latest frame at once, then follows each new non-null frame, handing it to
     * the teleport coordinator too; an unknown run or a null key clears the preview.
     */
    private fun watchPreview(key: String?) {
        if (key == previewKey) return
        previewKey = key
        previewJob?.cancel()
        previewJob = null
        zoomed = false
        if (key != null) {
            val run = runFor(key)
            if (run != null) {
                run.frames.value?.let {
                    preview = it
                    teleportCoordinator.onFrame(it)
                }
                previewJob = scope.launch {
                    run.frames.filterNotNull().collect {
                        preview = it
                        teleportCoordinator.onFrame(it)
                    }
                }
                return
            }
        }
        preview = null
    }

    /**
     * The "kept:" prefix keeps page ids apart from run keys in previewKey; frames pass through
     * previewFrames with sameFrame on a background dispatcher.
     */
    private fun watchKept(id: String) {
        val key = "kept:$id"
        if (key == previewKey) return
        previewKey = key
        previewJob?.cancel()
        preview = null
        zoomed = false
        previewJob = scope.launch {
            keeper.frames().filterNotNull()
                .previewFrames(same = ::sameFrame)
                .flowOn(Dispatchers.Default)
                .collect { preview = it }
        }
    }

    /**
     * Null until a service owns the windows; with ime false the keyboard is ignored, giving the
     * base area from which stored fractions are computed.
     */
    private fun area(ime: Boolean = true): DockArea? {
        val overlayArea = windowOn?.overlays()?.area() ?: return null
        val room = room()
        var dockArea = DockArea.of(overlayArea, dp(EDGE_MARGIN_DP), dp(TOP_GAP_DP), room)
        if (ime) dockArea = dockArea.above(imeTop, dp(TOP_GAP_DP), room)
        return dockArea
    }

    /**
     * Shadow room around the windows, in pixels.
     */
    private fun room(): Int = dp(CapsuleShadowRoom.toInt())

    /**
     * The handed-over kind is drawn as a bar instead of a pill.
     */
    private fun isBar(): Boolean = view?.kind == CapsuleKind.HandedOver

    /**
     * Places the card first, then the pill or bar; nothing moves during a drag or snap.
     */
    internal fun place() {
        val w = window ?: return
        if (dragging) return
        if (snap?.isRunning == true) return
        val bounds = area() ?: return
        placeCard(bounds)
        // An unmeasured window has height 0, so the pill size is the least height used for
        // fitting.
        val height = w.height.coerceAtLeast(dp(PILL_DP))
        if (isBar()) {
            placedY = CapsuleDocking.fitY(CapsuleDocking.y(barFraction, bounds, dp(BAR_DP)), bounds, height)
            w.place(OverlayPlacement(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, placedY))
            return
        }
        val current = dock
        val base = area(false) ?: bounds
        // The y is computed from the dock fraction in the keyboard-free area and then fitted into
        // the area above the keyboard, so the keyboard pushes the pill up without changing its
        // stored fraction.
        val fitY = CapsuleDocking.fitY(CapsuleDocking.y(current.fraction, base, dp(PILL_DP)), base, height)
        placedY = CapsuleDocking.fitY(fitY, bounds, height)
        val side = if (current.side == DockSide.Left) Gravity.LEFT else Gravity.RIGHT
        w.place(OverlayPlacement(side or Gravity.TOP, CapsuleDocking.edgeOffset(current.side, bounds), placedY))
    }

    /**
     * Chat cards are placed as if at least their max height plus shadow room above and below;
     * other cards use at least the pill height.
     */
    private fun placeCard(a: DockArea) {
        val cardW = cardWindow ?: return
        val current = card ?: return
        windowOn?.overlays()?.area()?.let {
            cardHeight = CardDocking.maxHeight(it.height, a, room())
        }
        val base = area(false) ?: a
        val least = if (current is CardView.Chat) cardHeight + room() * 2 else dp(PILL_DP)
        cardY = CardDocking.y(cardFraction, base, a, cardFull(base), maxOf(cardW.height, least))
        cardTop = cardY
        cardW.place(OverlayPlacement(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, cardY))
    }

    /**
     * Max card height plus shadow room on both sides; a missing area counts as height 0.
     */
    private fun cardFull(base: DockArea): Int =
        CardDocking.maxHeight(windowOn?.overlays()?.area()?.height ?: 0, base, room()) + room() * 2

    /**
     * The pill's hold-to-talk is attached with a 400 ms hold only when talk is possible, and a
     * talk that became impossible is aborted.
     */
    private fun applyDrag() {
        window?.draggable(drag)
        val canTalk = canTalk()
        if (!canTalk && talk.active) talk.abort()
        window?.holdable(if (canTalk) talkHold else null, 400L)
        // The card drag region is empty while zoomed or before a handle is known.
        cardWindow?.draggable(cardDrag, (if (!zoomed) cardHandle else null) ?: Rect())
    }

    internal fun onHandle(r: Rect) {
        if (r == cardHandle) return
        cardHandle = r
        applyDrag()
    }

    /**
     * Animates x from the drop to the docked edge with left gravity; at the end place() re-applies
     * side gravity and a haptic plays. With animations off or no distance it places at once.
     */
    private fun snapTo(fromX: Int, y: Int, toX: Int) {
        val w = window ?: return
        placedY = y
        if (!animationsOff(context) && fromX != toX) {
            val animator = ValueAnimator.ofInt(fromX, toX).setDuration(SNAP_MS)
            animator.addUpdateListener {
                w.place(OverlayPlacement(Gravity.TOP or Gravity.LEFT, it.animatedValue as Int, y))
            }
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    snap = null
                    place()
                    HapticManager.trigger(context, HapticPattern.ElasticSnap)
                }
            })
            animator.start()
            snap = animator
            return
        }
        place()
    }

    /**
     * Moves the pill to the other edge at the same height and persists it.
     */
    internal fun swapSide() {
        dock = dock.copy(side = if (dock.side == DockSide.Left) DockSide.Right else DockSide.Left)
        flags.setCapsuleDock(dock)
        place()
    }

    /**
     * Bounds for the dodge engine: the card while expanded, else the pill, and null while hidden.
     */
    override val overlayBounds: Rect? get() {
        if (!_showing.value) return null
        val w = (if (expanded) cardWindow else null) ?: window
        return w?.boundsOnScreen
    }

    /**
     * Touches are off while the pill swaps sides and for durationMs after, then back on; returns
     * true in every case.
     */
    override suspend fun dodgeToOppositeSide(durationMs: Long): Boolean {
        withContext(Dispatchers.Main.immediate) {
            setTouchable(false)
            swapSide()
            HapticManager.trigger(context, HapticPattern.ElasticSnap)
            delay(durationMs)
            setTouchable(true)
        }
        return true
    }

    override fun setTouchable(touchable: Boolean) {
        window?.setTouchable(touchable)
        cardWindow?.setTouchable(touchable)
    }

    /**
     * Talk needs the voice panel, the pill shape rather than the bar, and speech not turned off.
     */
    internal fun canTalk(): Boolean =
        panelWindow != null && !isBar() &&
            (context.applicationContext as HanaApp).speech.choice.value != SpeechChoice.Off

    /**
     * A live talk that was not started by touch is sent; otherwise a new non-touch talk begins.
     */
    internal fun toggleTalk() {
        if (talk.active && !talk.byTouch && !talk.released) {
            talk.finish(CapsuleVoice.Drop.Send)
        } else {
            beginTalk(false)
        }
    }

    /**
     * Refused during a capture, while a talk is live, or when talk is not possible; any pending
     * tap expand and note are cleared.
     */
    private fun beginTalk(byTouch: Boolean) {
        val shown = view ?: return
        if (capturing || (talk.active && !talk.released) || !canTalk()) return
        tapJob?.cancel()
        taps.reset()
        wake()
        clearNote()
        // From idle, the chat the speech will go to loads while the user speaks.
        val loading: Deferred<CardView.Chat>? =
            if (shown.kind == CapsuleKind.Idle) scope.async { loadIdle() } else null
        // The panel title comes from the card that would open now.
        val begin = talk.begin(CapsuleVoice.title(CapsuleCards.of(model.cardRuns(), follow, idle)), byTouch)
        when (begin) {
            // The background idle load is kept so spoken() can await it; any older one is
            // cancelled.
            CapsuleTalk.Begin.Started -> {
                talkIdle?.cancel()
                talkIdle = loading
                if (loading != null) {
                    scope.launch { idle = loading.await() }
                }
            }
            // Failure to start drops the idle load and shows a long note that opens the app.
            CapsuleTalk.Begin.NoPermission -> {
                loading?.cancel()
                showNote(tr(R.string.capsule_voice_need_mic), CapsuleKind.Failed, true, NOTE_LONG_MS)
            }
            is CapsuleTalk.Begin.Unavailable -> {
                loading?.cancel()
                showNote(tr(R.string.capsule_voice_not_ready), CapsuleKind.Failed, true, NOTE_LONG_MS)
            }
        }
    }

    /**
     * Hides the panel and takes the pending idle load; on Done it waits for that load so the words
     * go to the right chat, then sends or edits.
     */
    internal fun spoken(drop: CapsuleVoice.Drop, state: HoldToTalk.State) {
        panelWindow?.setFullScreen(false)
        panelWindow?.setVisible(false)
        val loading = talkIdle
        talkIdle = null
        when (state) {
            is HoldToTalk.State.Done -> scope.launch {
                loading?.await()?.let { idle = it }
                if (drop == CapsuleVoice.Drop.Send) sendSpoken(state.text) else editSpoken(state.text)
            }
            is HoldToTalk.State.Problem -> {
                loading?.cancel()
                // A null reason means nothing was recognised; missing permission and an unready
                // engine get long notes that open the app.
                when (val why = state.why) {
                    null -> showNote(VoiceCopy.NO_MATCH, CapsuleKind.Failed, false, NOTE_SHORT_MS)
                    SpeechFailure.NoPermission ->
                        showNote(tr(R.string.capsule_voice_need_mic), CapsuleKind.Failed, true, NOTE_LONG_MS)
                    is SpeechFailure.Unavailable ->
                        showNote(tr(R.string.capsule_voice_not_ready), CapsuleKind.Failed, true, NOTE_LONG_MS)
                    else -> showNote(VoiceCopy.failure(why), CapsuleKind.Failed, false, NOTE_LONG_MS)
                }
            }
            else -> loading?.cancel()
        }
    }

    /**
     * When the current card takes input, submits at once and shows a short sent note; otherwise
     * opens the card with the words as its draft.
     */
    private fun sendSpoken(text: String) {
        val target = CapsuleCards.of(model.cardRuns(), follow, idle)
        val kind = target?.let { CapsuleCards.input(it) }?.kind
        if (target != null && kind != null) {
            submit(target, kind, text, CapsuleCards.conversationOf(target))
            showNote(CapsuleVoice.sent(kind, text), CapsuleKind.Done, false, NOTE_SENT_MS)
            refresh()
            return
        }
        open()
        inputUi = inputUi.withSpoken(text)
        refresh()
    }

    /**
     * refresh() runs before the check so card reflects the just-opened state; the keyboard input
     * opens only if that card takes input.
     */
    private fun editSpoken(text: String) {
        open()
        inputUi = inputUi.withSpoken(text)
        refresh()
        if (card?.let { CapsuleCards.input(it) } != null) openInput()
    }

    /**
     * Each note gets the next id and replaces any earlier one with a fresh timer.
     */
    private fun showNote(text: String, kind: CapsuleKind, opensHana: Boolean, ms: Long) {
        note = CapsuleNote(text, kind, opensHana, ++noteCount)
        wake()
        noteJob?.cancel()
        noteJob = scope.launch {
            delay(ms)
            note = null
        }
    }

    private fun clearNote() {
        noteJob?.cancel()
        note = null
    }

    /**
     * A tap during talk cancels it; a tap on a note that opens the app goes to the app instead of
     * the pill.
     */
    internal fun tapCapsule() {
        val current = note
        clearNote()
        if (talk.active) {
            talk.abort()
            panelWindow?.setFullScreen(false)
            panelWindow?.setVisible(false)
            return
        }
        if (current != null && current.opensHana) open(null) else tap()
    }

    /**
     * Ignored during a capture; a non-idle pill expands on the first tap.
     */
    private fun tap() {
        if (capturing) return
        val shown = view
        if (shown != null && shown.kind != CapsuleKind.Idle) {
            tapJob?.cancel()
            expand()
            return
        }
        // Idle: a double tap sends the screen, a single one expands once the double-tap window passes.
        when (taps.tap(SystemClock.uptimeMillis())) {
            DoubleTap.Tap.Double -> {
                tapJob?.cancel()
                sendScreen()
            }
            DoubleTap.Tap.First -> {
                tapJob?.cancel()
                tapJob = scope.launch {
                    delay(taps.timeoutMs)
                    if (taps.settle(SystemClock.uptimeMillis())) expand()
                }
            }
        }
    }

    /**
     * Idle loads its chat before opening; other kinds open now and refresh the idle chat in the
     * background, re-rendering only if it changed.
     */
    private fun expand() {
        val shown = view ?: return
        if (shown.kind == CapsuleKind.Idle) {
            openIdle()
            return
        }
        open()
        refresh()
        scope.launch {
            val chat = loadIdle()
            if (chat != idle) {
                idle = chat
                refresh()
            }
        }
    }

    /**
     * Only marks the card open; callers call refresh() to build it.
     */
    internal fun open() {
        if (!expanded) {
            // The card grows from the pill's centre.
            anchorY = placedY + (window?.height ?: 0) / 2
        }
        expanded = true
        closing = false
    }

    /**
     * Closes the zoom first, then the card.
     */
    internal fun outside() {
        if (zoomed) {
            zoom(false)
        } else if (expanded) {
            collapse()
        }
    }

    /**
     * Flags the idle chat as fresh or not and re-renders.
     */
    internal fun freshChat(fresh: Boolean) {
        idle = idle?.copy(fresh = fresh)
        refresh()
    }

    /**
     * The input always closes; a card already closing is left alone.
     */
    internal fun collapse() {
        if (!expanded) return
        closeInput()
        if (closing) return
        // With animations on, the card animates out first and calls closed() when done.
        if (!animationsOff(context) && card != null) {
            closing = true
            return
        }
        resetCard()
        refresh()
    }

    /**
     * Acts only while closing, so a late call after a reopen does nothing.
     */
    internal fun closed() {
        if (!closing) return
        resetCard()
        refresh()
    }

    /**
     * X sits on the docked side; y is the pill centre relative to the card top as a share of card
     * height, clamped to 0..1. With anchorY 900, cardTop 600 and height 1200 it is 0.25.
     */
    internal fun cardOrigin(size: Size): TransformOrigin {
        val y = if (size.height > 0f) ((anchorY - cardTop) / size.height).coerceIn(0f, 1f) else 0f
        return TransformOrigin(if (dock.side == DockSide.Right) 1f else 0f, y)
    }

    internal fun runFor(key: String): TaskRun? = tasks.runs.value.firstOrNull { it.key == key }

    /**
     * collapse() sets closing, which flips OverlayMotion's first argument; closed() is passed as a
     * callback and finishes the reset.
     */
    @Composable
    private fun CardOverlay() {
        val c = card ?: return
        HanaTheme(animationsOff = animationsOff(context)) {
            val height = if (cardHeight > 0) {
                with(LocalDensity.current) { cardHeight.toDp() }
            } else {
                Dp.Unspecified
            }
            OverlayMotion(!closing, ::cardOrigin, ::closed, { cardOut = true }) {
                CardCapsuleContent(c, this@CapsuleController, height.value)()
            }
        }
    }

    /**
     * Draws only during talk; top and bottom are the pill's inner edges without shadow room, and
     * bottom is kept from going above top.
     */
    @Composable
    private fun VoicePanelOverlay() {
        if (!talk.active) return
        val area = windowOn?.overlays()?.area()
        val top = placedY + room()
        val bottom = placedY + (window?.height ?: 0) - room()
        HanaTheme(animationsOff = animationsOff(context)) {
            CapsuleVoicePanel(
                talk,
                top,
                bottom.coerceAtLeast(top),
                area?.insetTop ?: 0,
                area?.insetBottom ?: 0,
            )
        }
    }

    /**
     * Draws nothing without a view, or once the card is out and not closing.
     */
    @Composable
    private fun CapsuleOverlay() {
        var shown = view ?: return
        if (card != null && cardOut && !closing) return
        val n = note
        // A note takes over the pill, except on the handed-over bar.
        if (n != null && shown.kind != CapsuleKind.HandedOver) {
            // widthEpoch takes the negated note id, so each note differs from the others and from
            // normal views.
            shown = shown.copy(
                kind = n.kind,
                text = n.text,
                detail = null,
                count = 0,
                needCount = 0,
                pill = true,
                widthEpoch = -n.id,
            )
        }
        val talking = talk.active && !talk.released
        val paused by TaskService.isPaused.collectAsState()
        // A global task pause or a Held view both show as paused.
        val isPaused = paused || shown.kind == CapsuleKind.Held
        val teleport = teleportCoordinator.state.collectAsState()
        val v = shown
        HanaTheme(animationsOff = animationsOff(context)) {
            OverlayMotion(true, { TransformOrigin(if (dock.side == DockSide.Right) 1f else 0f, 0.5f) }, {}) {
                CapsuleOverlayContent(this@CapsuleController, n, v, talking, isPaused, teleport)()
            }
        }
    }

    /**
     * Lets callers trigger a teleport directly; a given run key replaces the tracked one before
     * refresh() runs.
     */
    fun teleportForTakeover(reason: String, message: String = "", runKey: String? = null): TeleportTakeoverState {
        if (runKey != null) teleportRunKey = runKey
        val state = teleportCoordinator.teleportForTakeover(reason, message, preview)
        refresh()
        return state
    }

    fun teleportState(): StateFlow<TeleportTakeoverState> = teleportCoordinator.state

    /**
     * Clamped to 0..1.
     */
    fun updateAudioAmplitude(amplitude: Float) {
        audioAmplitude = amplitude.coerceIn(0f, 1f)
    }

    /**
     * Returns null without a start time; otherwise recomposes each second with the time elapsed,
     * restarting when since changes.
     */
    @Composable
    internal fun elapsed(since: Long?): String? {
        if (since == null) return null
        val now by produceState(System.currentTimeMillis(), since) {
            while (true) {
                value = System.currentTimeMillis()
                delay(1000L)
            }
        }
        return ChatCopy.clock(now - since)
    }

    /**
     * A failed launch is only logged.
     */
    internal fun open(conversationId: String?) {
        runCatching {
            context.startActivity(TaskService.openAppIntent(context, conversationId))
        }.onFailure {
            Log.w(TAG, "could not open Hana from capsule", it)
        }
    }

    /**
     * Cached per package for the controller's life.
     */
    internal fun appLabel(pkg: String): String =
        appLabels.getOrPut(pkg) { ConfirmationNotifier.appLabel(context, pkg) }

    /**
     * Unknown reason codes give null.
     */
    private fun reasonLabel(reason: String): String? {
        val res = when (reason) {
            "payment" -> R.string.takeover_reason_payment
            "login" -> R.string.takeover_reason_login
            "captcha" -> R.string.takeover_reason_captcha
            "access_blocked" -> R.string.takeover_reason_access_blocked
            else -> null
        }
        return res?.let { context.getString(it) }
    }

    /**
     * Converts dp to pixels, truncating; 12 dp at density 2.625 is 31.5 and becomes 31.
     */
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), context.resources.displayMetrics).toInt()

    /**
     * One merged input state for render; kept is filled in by the outer combine.
     */
    private data class Snapshot(
        val runs: List<CapsuleRun>,
        val mode: CapsuleMode,
        val hanaInForeground: Boolean,
        val locked: Boolean,
        val service: ScreenAccessibility?,
        val kept: KeptPage? = null,
    )

    /**
     * Dp sizes are converted by dp() on each use; the ms values are delays and durations.
     */
    private companion object {
        const val TAG = "HanaCapsule"
        const val PILL_DP = 56
        const val BAR_DP = 64
        const val EDGE_MARGIN_DP = 12
        const val TOP_GAP_DP = 8
        const val TARGET_SLOP_DP = 14
        const val SNAP_MS = 220L
        const val ROTATE_SETTLE_MS = 300L
        const val IME_GONE_MS = 700L
        const val IME_POLL_MS = 30L
        const val NOTE_SHORT_MS = 2000L
        const val NOTE_LONG_MS = 3500L
        const val NOTE_SENT_MS = 1500L
    }
}
