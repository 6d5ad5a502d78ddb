/*
 * Builds a composable lambda that takes a drawer-opening callback and renders the chat screen from
 * the app's chat, task and voice sources. Callbacks that open a run or a source first write the
 * chosen ids into the shared MutableState holders and only then push the route, so the destination
 * can read those holders. The phone-setup hint shows only when setup is still needed and the
 * built-in shell status is anything other than Running. Evidence for a run is loaded on
 * Dispatchers.IO rather than on the calling thread.
 */
package com.dradedex.agent.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dradedex.agent.HanaApp
import com.dradedex.agent.confirm.ConfirmationNotifier
import com.dradedex.agent.core.shell.BuiltinShellStatus
import com.dradedex.agent.record.RunStore
import com.dradedex.agent.settings.Prerequisites
import com.dradedex.agent.settings.SystemStatus
import com.dradedex.agent.ui.theme.HanaTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The chat destination of the agent root: wires [ChatScreen] to the app's stores and
 * pushes the settings, run, source and speech-model routes onto [nav].
 */
@Suppress("LongParameterList")
internal fun HanaRootContent(
    app: HanaApp,
    check: Prerequisites.Check,
    nav: NavStack,
    runId: MutableState<String?>,
    onFix: (Fix) -> Unit,
    context: Context,
    sourceRunId: MutableState<String?>,
    sourceLegacyText: MutableState<String?>,
    phoneSetupNeeded: State<Boolean>,
    status: State<SystemStatus>,
): @Composable (openDrawer: () -> Unit) -> Unit =
    { openDrawer ->
        ChatScreen(
            vm = app.chat,
            prereqCheck = check,
            frames = app.taskState.frames,
            phoneScreenOpen = app.tasks.webScreenOpen,
            reduceMotion = HanaTheme.reduceMotion,
            onOpenDrawer = openDrawer,
            onOpenSettings = { nav.push(Route.Settings) },
            onOpenRun = { id ->
                runId.value = id
                nav.push(Route.Run)
            },
            showPhoneSetupHint = phoneSetupNeeded.value && status.value.builtinShell != BuiltinShellStatus.Running,
            onPhoneSetup = { onFix(Fix.OpenPhoneSetup) },
            evidenceSource = { id ->
                withContext(Dispatchers.IO) {
                    // A new RunStore is built on each evidence request from the captured context,
                    // and the run's events are read on the IO dispatcher.
                    val runStore = RunStore(context)
                    val evs = runStore.events(id)
                    // Package names in the events are resolved to app labels through
                    // ConfirmationNotifier while the events are turned into the evidence result.
                    evidenceSource(evs) { pkg -> ConfirmationNotifier.appLabel(context, pkg) }
                }
            },
            onOpenSource = { taskId, nodeId ->
                sourceRunId.value = taskId
                sourceLegacyText.value = nodeId
                nav.push(Route.Source)
            },
            voiceSource = app.voice,
            onSpeechModel = { nav.push(Route.SpeechModel) },
        )
    }
