/*
 * Gives the service's ParallelLimit, asking service.limit() again on every call.
 */
package com.dradedex.agent.task

internal class LimitProvider(private val service: TaskService) : () -> ParallelLimit {
    override fun invoke(): ParallelLimit = service.limit()
}
