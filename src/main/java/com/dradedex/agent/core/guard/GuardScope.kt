package com.dradedex.agent.core.guard

import com.dradedex.agent.core.tool.Verb

/**
 * A window of page reads that the read guard counts on its own: the pages seen in it and the
 * reads of already-seen pages in a row. [warns]: whether reads in this window may raise a
 * read_loop verdict (a composite's isolated inner reads don't).
 */
class GuardScope(val warns: Boolean = true) {
    internal val seen = HashSet<String>()
    internal var repeats = 0
}

/** Verbs that read the page without acting on it. */
val PAGE_READ_VERBS: Set<Verb> = setOf(
    Verb.Observe, Verb.ListElements, Verb.Describe, Verb.FindVisually, Verb.ReadPage,
)

/** Verbs that only look (screenshots, diagnosis): never counted as a repeated action. */
val DIAGNOSTIC_VERBS: Set<Verb> = setOf(
    Verb.Screenshot, Verb.Diagnose, Verb.ViewPastScreens, Verb.ViewUserScreen,
)
