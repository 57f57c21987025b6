/*
 * Breaks ties left by the previous comparator by name, lowercased with Locale.ROOT. Ordering
 * therefore ignores case and does not vary with the device locale.
 */
package com.obmelix.android

import java.util.Comparator
import java.util.Locale

class ThenByNameComparator(
    private val previous: Comparator<DiscoveredPrinter>
) : Comparator<DiscoveredPrinter> {
    override fun compare(left: DiscoveredPrinter, right: DiscoveredPrinter): Int {
        val primary = previous.compare(left, right)
        return if (primary != 0) primary else compareValues(left.name.lowercase(Locale.ROOT), right.name.lowercase(Locale.ROOT))
    }
}
