package com.dradedex.agent.browser

/**
 * The user's page lent to a task run: while a [Loan] is bound, the run's [Borrower] drives the
 * page, hears of the user's touches on it, and follows when the page is replaced or kept.
 */
class PageLoans<T> {
    /** One lent page [tab]; [touches] counts the user's touches on it while lent. */
    class Loan<T>(tab: T) {
        @Volatile var tab: T = tab
            internal set
        @Volatile var touches: Int = 0
            internal set
    }

    /** The run's side of a loan. */
    interface Borrower<T> {
        /** Takes [lent] as its page; false when it can't. */
        fun take(lent: T): Boolean
        fun giveBack(lent: T)
        fun swap(previous: T, next: T)
        /** Keeps [lent] as its own page when the loan ends; false when it can't. */
        fun adopt(lent: T): Boolean
        fun touched()
    }

    private var bound: Pair<Loan<T>, Borrower<T>>? = null

    /** The loan bound now, if any. */
    val current: Loan<T>? get() = bound?.first

    /** Lends [tab]: a new loan, to be bound to a run. */
    fun lend(tab: T): Loan<T> = Loan(tab)

    /**
     * Binds [loan] to [borrower], ending a loan bound before (given back). False when the
     * borrower does not take the page.
     */
    fun bind(loan: Loan<T>, borrower: Borrower<T>): Boolean = synchronized(this) {
        bound?.let { (old, b) -> if (old !== loan) b.giveBack(old.tab) }
        if (!borrower.take(loan.tab)) {
            bound = null
            return false
        }
        bound = loan to borrower
        true
    }

    /** The user touched the lent page. */
    fun touched() {
        val (loan, borrower) = synchronized(this) { bound } ?: return
        loan.touches++
        borrower.touched()
    }

    /** The lent page was replaced by [next] (a new tab of the same page). */
    fun swap(next: T) {
        val (loan, borrower) = synchronized(this) { bound } ?: return
        val previous = loan.tab
        loan.tab = next
        borrower.swap(previous, next)
    }

    /** Ends the loan: the run keeps the page when [keep] (and it can), else gives it back. */
    fun end(keep: Boolean = false): Boolean {
        val (loan, borrower) = synchronized(this) { bound.also { bound = null } } ?: return false
        if (keep && borrower.adopt(loan.tab)) return true
        borrower.giveBack(loan.tab)
        return false
    }
}
