package com.dradedex.agent.memory

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import kotlin.ranges.coerceAtLeast

/**
 * 수면 통합 Job을 우리 Job ID로 스케줄/취소하는 헬퍼.
 */
object SleepConsolidationScheduler {
    /**
     * One fixed ID: rescheduling replaces the pending job, and cancel targets the same ID.
     */
    const val JOB_ID = 0x48414E01

    /**
     * 주기적 수면 통합 잡 스케줄.
     *
     * @param context 애플리케이션 컨텍스트
     * @param intervalMs 주기(ms). 기본 6h.
     * @param requireCharging true면 충전 중에만 실행. 기본 false.
     */
    @JvmOverloads
    fun schedule(
        context: Context,
        intervalMs: Long = 6 * 60 * 60 * 1000L,
        requireCharging: Boolean = false,
    ): Boolean {
        val js = context.getSystemService(JobScheduler::class.java) ?: return false
        val component = ComponentName(context, SleepConsolidationJobService::class.java)
        // Shorter periods are raised to the platform minimum; the 6h default is 21,600,000 ms.
        val info = JobInfo.Builder(JOB_ID, component)
            .setRequiresDeviceIdle(true)
            .setRequiresCharging(requireCharging)
            .setPeriodic(intervalMs.coerceAtLeast(JobInfo.getMinPeriodMillis()))
            .build()
        // false when the service is missing or the job is rejected.
        return js.schedule(info) == JobScheduler.RESULT_SUCCESS
    }

    fun cancel(context: Context) {
        context.getSystemService(JobScheduler::class.java)?.cancel(JOB_ID)
    }
}
