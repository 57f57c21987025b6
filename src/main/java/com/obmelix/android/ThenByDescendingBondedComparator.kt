/*
 * Breaks ties left by the previous comparator on bond state. The arguments are reversed so that
 * bonded devices sort ahead of unbonded ones.
 */
package com.obmelix.android

import java.util.Comparator

class ThenByDescendingBondedComparator(
    private val previous: Comparator<DiscoveredPrinter>
) : Comparator<DiscoveredPrinter> {
    override fun compare(left: DiscoveredPrinter, right: DiscoveredPrinter): Int {
        val primary = previous.compare(left, right)
        return if (primary != 0) primary else compareValues(right.bonded, left.bonded)
    }
}
