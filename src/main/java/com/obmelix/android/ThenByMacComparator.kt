/*
 * Breaks ties left by the previous comparator in ascending MAC string order. The comparison is
 * case-sensitive, so uppercase hex digits sort before lowercase ones.
 */
package com.obmelix.android

import java.util.Comparator

class ThenByMacComparator(
    private val previous: Comparator<DiscoveredPrinter>
) : Comparator<DiscoveredPrinter> {
    override fun compare(left: DiscoveredPrinter, right: DiscoveredPrinter): Int {
        val primary = previous.compare(left, right)
        return if (primary != 0) primary else compareValues(left.mac, right.mac)
    }
}
