/*
 * Returns the ScreenPort from executeConnectPhone, passing it all fifteen arguments unchanged and
 * in the same order. Nullable inputs such as the shell connection, binder, death recipient, phone
 * side, dispatcher, access guard and mute are passed through without checks here, so any handling
 * of their absence is left to executeConnectPhone.
 */
package com.dradedex.agent.task

import android.os.IBinder
import android.util.DisplayMetrics

import com.dradedex.agent.cap.phone.shell.ShellBinding
import com.dradedex.agent.core.cap.phone.OperatingPace
import com.dradedex.agent.core.knowledge.GuideCatalog
import com.dradedex.agent.core.resource.ResourceScope
import com.dradedex.agent.core.tool.ToolDispatcher
import com.dradedex.agent.core.uistate.AppAccessScreenPort
import com.dradedex.agent.core.uistate.ScreenPort
import com.dradedex.agent.settings.AppAccessStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun TaskRun.executePhoneScreen(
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
): ScreenPort = executeConnectPhone(
    connection,
    shellDeath,
    shellBinder,
    side,
    metrics,
    pace,
    appAccess,
    phone,
    states,
    shellUp,
    resources,
    dispatcher,
    accessGuard,
    mute,
    skills,
)
