/*
 * Runs sleep consolidation as a system job: onStartJob gets memory from the application, runs
 * runOnce on an IO coroutine and reports the result through jobFinished. onStopJob cancels that
 * coroutine through the shared runningJob.
 */
package com.dradedex.agent.memory

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 수면 통합 JobService.
 * Application을 MemoryRuntime.Owner로 cast해 memory 인스턴스를 얻는다.
 */
class SleepConsolidationJobService : JobService() {

    private var runningJob: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // Returning false reports no pending work when the application is not an Owner or has no
        // memory.
        val owner = applicationContext as? MemoryRuntime.Owner ?: return false
        val memory = owner.memory ?: return false
        runningJob = CoroutineScope(Dispatchers.IO).launch {
            // Only a non-cancellation failure sets reschedule to true; a cancellation is rethrown,
            // so jobFinished is skipped.
            val reschedule = try {
                memory.sleepConsolidationWorker().runOnce()
                false
            } catch (e: CancellationException) { throw e }
              catch (e: Exception) { true }
            jobFinished(params, reschedule)
        }
        // Returning true keeps the job open until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        runningJob?.cancel()
        runningJob = null
        // Returning true asks the system to retry the stopped job.
        return true
    }
}
