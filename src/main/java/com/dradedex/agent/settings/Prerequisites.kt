package com.dradedex.agent.settings

import com.dradedex.agent.core.shell.BuiltinShellStatus

/** What is missing before a task can run and the phone can be driven. */
object Prerequisites {
    /** The [problems] found, most pressing first; [blockers] are those that stop tasks or phone control. */
    data class Check(val problems: List<Problem>, val blockers: Set<Problem>) {
        /** A task can start: a main model is set. */
        val canStartTask: Boolean get() = Problem.NoModel !in blockers

        /** Hana can drive the phone. */
        val phoneReady: Boolean get() = blockers.none { it != Problem.NoModel }
    }

    fun check(status: SystemStatus, hasMainModel: Boolean): Check {
        val blockers = buildList {
            if (!hasMainModel) add(Problem.NoModel)
            if (status.sdkInt < SystemStatus.MIN_SDK) {
                add(Problem.SystemTooOld)
            } else {
                if (status.builtinShell != BuiltinShellStatus.Running) add(Problem.PhoneHelper(status.builtinShell))
                if (status.accessibility != AccessibilityState.On) add(Problem.Accessibility(status.accessibility))
            }
        }
        val warnings = buildList {
            if (!status.notificationsAllowed) add(Problem.Notifications)
            if (status.sdkInt >= SystemStatus.MIN_SDK && status.focusMayLeak) add(Problem.FocusMayLeak)
        }
        return Check(blockers + warnings, blockers.toSet())
    }
}
