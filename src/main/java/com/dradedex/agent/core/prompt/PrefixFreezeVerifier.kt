/*
 * Reports whether every recorded turn prefix equals the first; zero or one prefix counts as
 * stable.
 */
package com.dradedex.agent.core.prompt

object PrefixFreezeVerifier {
    fun verifyPrefixStability(turnPrefixes: List<String>): Boolean {
        if (turnPrefixes.size <= 1) return true
        val first = turnPrefixes.first()
        return turnPrefixes.all { it == first }
    }
}
