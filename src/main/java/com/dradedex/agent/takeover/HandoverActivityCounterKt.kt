@file:JvmName("HandoverActivityCounterKt")

package com.dradedex.agent.takeover

/** 멈춘 화면 이름 — 비어 있지 않고 앱 라벨과 다른 창 제목을 먼저, 없으면 화면 클래스, 그마저 없으면 제목. */
fun stoppedAt(title: String?, appLabel: String?, activity: String?): String? {
    val windowTitle = title?.takeIf { it.isNotBlank() }
    // A title equal to appLabel gives way to activity, or to that title if activity is null.
    return windowTitle?.takeIf { it != appLabel } ?: activity ?: windowTitle
}
