/*
 * Returns the phone screen's accessPackages() list, or an empty list when the phone or its screen
 * is null.
 */
package com.dradedex.agent.task

import kotlin.jvm.internal.Ref

internal class TaskRunAccessedPhone(private val phone: Ref.ObjectRef<TaskRun.PhoneSide?>) {
    suspend operator fun invoke(): List<String> {
        var it = phone.element?.screen?.accessPackages()
        return it ?: emptyList()
    }
}
