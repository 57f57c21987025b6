/*
 * When the previous comparator ties, devices whose name passes CtPrinterManager.looksLikeCtPrinter
 * sort ahead of those that fail it. The right-then-left argument order produces this descending
 * result.
 */
package com.obmelix.android

import java.util.Comparator

class ThenByDescendingCtComparator(
    private val previous: Comparator<DiscoveredPrinter>
) : Comparator<DiscoveredPrinter> {
    override fun compare(left: DiscoveredPrinter, right: DiscoveredPrinter): Int {
        val primary = previous.compare(left, right)
        return if (primary != 0) {
            primary
        } else {
            compareValues(
                CtPrinterManager.looksLikeCtPrinter(right.name),
                CtPrinterManager.looksLikeCtPrinter(left.name)
            )
        }
    }
}
