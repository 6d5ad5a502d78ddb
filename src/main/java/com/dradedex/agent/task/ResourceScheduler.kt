package com.dradedex.agent.task

import com.dradedex.agent.cap.web.TabBudget
import com.dradedex.agent.takeover.TakeoverQueue

/**
 * The resources tasks share in one process: the web tab budget (shared with the kept page) and
 * the queue that gives the user's input to one takeover at a time.
 */
class ResourceScheduler(
    val tabBudget: TabBudget = TabBudget(),
    val takeoverQueue: TakeoverQueue = TakeoverQueue(),
)
