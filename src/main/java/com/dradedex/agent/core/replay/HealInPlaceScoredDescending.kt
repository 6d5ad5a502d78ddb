/*
 * Sorts Scored candidates so the highest score comes first.
 */
package com.dradedex.agent.core.replay

/** Highest score first. */
class HealInPlaceScoredDescending : Comparator<Scored> {
    override fun compare(x: Scored, y: Scored): Int {
        // Swapping y and x reverses ascending order.
        return compareValues(y.score, x.score)
    }
}
