package com.dradedex.agent.takeover

import com.dradedex.agent.core.tool.HandBack

/**
 * takeover 가 쓰는 플랫폼 표면 — 입력 감시, 태스크 조회·이동, 웹뷰 표시, 에이전트 재개.
 */
interface TakeoverPort {
    /**
     * Unlike showWeb, returnWeb and webBusy, these watch and sound members have no default body,
     * so every implementation must provide them.
     */
    fun watchInput(packageName: String)
    fun stopWatching()
    fun setSound(packageName: String, on: Boolean)

    /** takeover 를 취소한다. */
    fun cancel()

    /** takeover 대상 태스크 id — 모르면 null. */
    suspend fun targetTask(): Int?

    /** [taskId]가 짚는 디스플레이 — 알 수 없으면 null. */
    suspend fun displayOf(taskId: Int): Int?

    /** [taskId]라는 태스크의 최상위 패키지 — 알 수 없으면 null. */
    suspend fun packageOf(taskId: Int): String?

    /** takeover 동안의 활동 기록. */
    suspend fun handoverActivity(): HandoverActivity

    /** 대상 태스크 위에 웹뷰를 띄운다 — 지원하지 않으면 null. */
    suspend fun showWeb(reason: String?, key: Int): Boolean? = null

    /** 웹뷰를 거두고 그동안의 활동을 돌려준다 — 지원하지 않으면 null. */
    suspend fun returnWeb(loggedIn: Boolean): HandoverActivity? = null

    /** 웹뷰가 쓰이는 중인가 — 지원하지 않으면 false. */
    fun webBusy(): Boolean = false

    /** takeover를 진행하는 태스크의 패키지. */
    fun targetPackage(): String

    /** [result] 로 에이전트를 재개한다. */
    suspend fun resume(result: HandBack)

    /** 에이전트 쪽의 최상위 태스크 id — 알 수 없으면 null. */
    suspend fun agentTopTask(): Int?

    /** 태스크를 메인 화면의 최상위로 올린다. */
    suspend fun moveToMain(taskId: Int): Boolean

    /** 태스크를 뒤로 물린다 — `finish` 가 아니다. */
    suspend fun moveBack(taskId: Int): Boolean
}
