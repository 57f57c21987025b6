/*
 * Breaks ties left by the previous comparator on transport. The arguments are swapped so that BLE
 * printers sort ahead of SPP ones, because false orders before true.
 */
package com.obmelix.android

import java.util.Comparator

class ThenByDescendingBleComparator(
    private val previous: Comparator<DiscoveredPrinter>
) : Comparator<DiscoveredPrinter> {
    override fun compare(left: DiscoveredPrinter, right: DiscoveredPrinter): Int {
        val primary = previous.compare(left, right)
        return if (primary != 0) primary else compareValues(
            right.transport == PrinterTransport.BLE,
            left.transport == PrinterTransport.BLE
        )
    }
}
