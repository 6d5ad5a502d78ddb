/*
 * Passes the loan's touches to the web stack, then binds a borrower that forwards take, give-back,
 * swap and adopt to the stack. Returns null if there is no user browser or it has no loans.
 */
package com.dradedex.agent.task

import com.dradedex.agent.browser.PageLoans
import com.dradedex.agent.browser.UserBrowser
import com.dradedex.agent.cap.phone.a11y.LazyPhoneScreen
import com.dradedex.agent.cap.web.WebStack
import com.dradedex.agent.cap.web.WebTab
import com.dradedex.agent.core.tool.ToolDispatcher
import kotlin.jvm.internal.Ref

/**
 * Binds the page loan of the user's browser, if one exists, to this task's
 * web stack.
 */
internal suspend fun bindPageLoan(
    web: WebStack,
    loan: PageLoans.Loan<WebTab>,
    screen: LazyPhoneScreen,
    phoneSession: Ref.ObjectRef<ToolDispatcher?>,
    task: TaskRun,
): Boolean? {
    // The lambda reads loan.touches on each call rather than capturing it once.
    web.setBorrowedTouches { loan.touches }
    return UserBrowser.existing()?.loans?.bind(loan, object : PageLoans.Borrower<WebTab> {
        override fun take(lent: WebTab): Boolean = web.borrow(lent)
        override fun giveBack(lent: WebTab) = web.giveBack(lent)
        override fun swap(previous: WebTab, next: WebTab) = web.swapBorrowed(previous, next)
        override fun adopt(lent: WebTab): Boolean = web.adopt(lent)

        override fun touched() {
            if (!web.onBorrowedTab) return
            // A touch on a borrowed tab counts as the user being on the page only if the phone
            // screen is not acquired or the phone session's surface is "web".
            if (!screen.acquired || phoneSession.element?.surface == "web") task.userOnPage()
        }
    })
}
