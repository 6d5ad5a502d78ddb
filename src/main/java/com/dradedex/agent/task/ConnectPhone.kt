package com.dradedex.agent.task

import android.content.Intent
import android.os.IBinder
import android.util.DisplayMetrics
import com.dradedex.agent.cap.phone.a11y.AndroidScreen
import com.dradedex.agent.cap.phone.a11y.PhoneUnavailable
import com.dradedex.agent.cap.phone.a11y.ScreenAccessibility
import com.dradedex.agent.cap.phone.a11y.ScreenReader
import com.dradedex.agent.cap.phone.display.AgentDisplay
import com.dradedex.agent.cap.phone.display.LazyDisplay
import com.dradedex.agent.cap.phone.shell.ShellBinding
import com.dradedex.agent.confirm.ConfirmationNotifier
import com.dradedex.agent.core.access.AppAccessDenied
import com.dradedex.agent.core.agent.TaskState
import com.dradedex.agent.core.cap.phone.OperatingPace
import com.dradedex.agent.core.knowledge.GuideCatalog
import com.dradedex.agent.core.resource.ResourceScope
import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.uistate.AppAccessScreenPort
import com.dradedex.agent.core.uistate.AppAccessView
import com.dradedex.agent.core.uistate.AppWait
import com.dradedex.agent.core.uistate.ScreenPort
import com.dradedex.agent.settings.AppAccessStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop

/** Releases a run's virtual display when the run's resources close. */
internal val connectPhoneAgentDisplayCreate: (AgentDisplay) -> Unit = { it.release() }

/** How long an app another run holds is waited for before the opening gives up. */
internal const val CONNECT_PHONE_CLAIM_MS = 60_000L

/** Shows the display's frames as the run's preview while the display lives. */
internal suspend fun connectPhoneDisplayWatch(
    display: AgentDisplay,
    dispatcher: Ref.ObjectRef<ToolDispatcher>,
    run: TaskRun,
    accessGuard: Ref.ObjectRef<AppAccessScreenPort>,
) {
    // While the run's display lives the run shows its app there, so the agent's screen may go to picture-in-picture.
    run.env.agentAppShown.value = true
    display.frames.collect { run._frames.value = it }
}

/**
 * Follows the user's app access choices while the run works: an app the user blocks while it is
 * in front of the run pauses the run until the user resumes it.
 */
internal suspend fun connectPhoneAppAccessWatch(
    appAccess: AppAccessStore,
    dispatcher: Ref.ObjectRef<ToolDispatcher>,
    run: TaskRun,
    accessGuard: Ref.ObjectRef<AppAccessScreenPort>,
) {
    appAccess.state.drop(1).collect {
        val guard = accessGuard.element ?: return@collect
        // Only while the run works on the phone: a web step is not held by an app's access.
        if (dispatcher.element?.surface == "web") return@collect
        try {
            guard.checkAppAccess()
        } catch (e: AppAccessDenied) {
            run.gate?.pause()
        }
    }
}

/**
 * Connects the run to the phone: the helper held by [connection], a virtual display made on first
 * use through [connectPhoneAgentDisplay], the accessibility service reading it, and the
 * [AndroidScreen] over them, guarded by the user's app access. The run's phone side is kept in
 * [TaskRun.phoneSide]; a run already connected ([phone]) gets its screen back.
 */
internal suspend fun TaskRun.executeConnectPhone(
    connection: ShellBinding?,
    shellDeath: IBinder.DeathRecipient?,
    shellBinder: IBinder?,
    side: CoroutineScope,
    metrics: DisplayMetrics,
    pace: OperatingPace,
    appAccess: AppAccessStore,
    phone: TaskRun.PhoneSide?,
    states: DeviceStateWatcher,
    shellUp: MutableStateFlow<Boolean>,
    resources: ResourceScope,
    dispatcher: ToolDispatcher?,
    accessGuard: AppAccessScreenPort?,
    mute: AudioMute?,
    skills: GuideCatalog,
): ScreenPort {
    if (phone?.screen != null) return accessGuard ?: phone.screen
    val shell = connection?.shell?.value ?: throw PhoneUnavailable(PHONE_NOT_CONNECTED)
    val a11y = ScreenAccessibility.instance.value ?: throw PhoneUnavailable(ACCESSIBILITY_OFF)
    if (shellBinder != null && shellDeath != null) runCatching { shellBinder.linkToDeath(shellDeath, 0) }
    val dispatcherRef = Ref.ObjectRef<ToolDispatcher>().apply { dispatcher?.let { element = it } }
    val guardRef = Ref.ObjectRef<AppAccessScreenPort>()
    val display = LazyDisplay {
        connectPhoneAgentDisplay(this, resources, shell, metrics, side, dispatcherRef, guardRef, appAccess).also { states.refresh() }
    }
    val muter = mute?.let { AppMuter(it, { true }, { pkg -> pkg != service.packageName }, { _, _ -> false }, {}) }
    val screen = AndroidScreen(
        a11y = a11y,
        shell = shell,
        display = display,
        shellProvider = { connection.shell.value },
        packageManager = service.packageManager,
        ownPackage = service.packageName,
        checkOtherTasks = parallel,
        claim = { pkg, user -> connectPhoneScreenWaiting(this, pkg, user, CONNECT_PHONE_CLAIM_MS) { true } == AppWait.Free },
        beforeOpen = { pkg, user -> muter?.beforeOpen(pkg, user) },
        notOpened = { pkg, user -> muter?.notOpened(pkg, user) },
        clipBackup = recovery.clip,
    )
    phoneSide.element = TaskRun.PhoneSide(shell, display, screen)
    val guard = AppAccessScreenPort(screen, AppAccessView { appAccess.current() }) { appAccess.uiProtected }
    guardRef.element = guard
    return guard
}

/**
 * Brings the run's app (task [taskId]) back onto the run's display after it moved away: its
 * launcher entry is started there again; whether that task is in front there now.
 */
internal suspend fun TaskRun.executeMoveBackToAgent(phone: TaskRun.PhoneSide, taskId: Int): Boolean {
    val target = phone.screen?.target?.value ?: return false
    val display = phone.display?.get() ?: return false
    if (phone.shell.startView(display.displayId, Intent.ACTION_MAIN, null, target.packageName) != 0) return false
    return phone.shell.topTaskId(display.displayId) == taskId
}

/**
 * Holds the run while a system chooser is in front on its display: the agent does not pick for
 * the user, so the user is asked to pick, and the run goes on once the chooser has gone.
 */
internal suspend fun TaskRun.awaitUserPick(screen: AndroidScreen, taskGate: TaskGate, send: (TaskState?) -> Unit) {
    if (!screen.hasDisplay) return
    fun picker() = ScreenReader.topPackage(screen.windows())?.takeIf { it in screen.systemPickers }
    if (picker() == null) return
    val app = screen.targetPackage?.let { ConfirmationNotifier.appLabel(service, it) }
    send(TaskState.Held(TaskGate.userStep(TaskGate.pickCopy(app))))
    while (picker() != null && !ended) delay(USER_PICK_POLL_MS)
    send(null)
}

private const val USER_PICK_POLL_MS = 500L
private const val PHONE_NOT_CONNECTED = "The phone is not connected for this task; use the other tools or ask the user."
private const val ACCESSIBILITY_OFF = "Accessibility is off, so the phone's screen can't be read; ask the user to turn it on."
