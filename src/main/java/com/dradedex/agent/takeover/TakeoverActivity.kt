package com.dradedex.agent.takeover

import android.app.Activity
import android.os.Bundle

import com.dradedex.agent.task.TaskService

/**
 * takeover 선택(TAKE_OVER / SKIP / HAND_BACK / FINISHED_MYSELF 액션)을 받아 [TaskService] 로 넘기고 바로 닫히는 액티비티.
 *
 * extras 로 대기 키(WAIT_KEY)와 실행 id(RUN)를 함께 받는다.
 */
class TakeoverActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or negative wait key becomes null, not -1, before it reaches TaskService.
        val taskId = intent?.getIntExtra("com.dradedex.agent.task.WAIT_KEY", -1)?.takeIf { it >= 0 }
        val runId = intent?.getStringExtra("com.dradedex.agent.task.RUN")
        when (intent?.action) {
            "com.dradedex.agent.task.TAKE_OVER" -> TaskService.takeOver(this, taskId, runId)
            "com.dradedex.agent.task.SKIP" -> TaskService.skip(this, taskId, runId)
            "com.dradedex.agent.task.HAND_BACK" -> TaskService.handBack(this, taskId, runId)
            "com.dradedex.agent.task.FINISHED_MYSELF" -> TaskService.finishedMyself(this, taskId, runId)
        }
        // Runs for every action, including a null or unknown one, so the activity never stays
        // open.
        finish()
    }
}
