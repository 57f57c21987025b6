/*
 * Breaks ties left by the previous comparator using the activity's shouldRecommendPrinter check,
 * so recommended devices come first. The saved printer is fixed when the comparator is
 * constructed, so a comparator built before the default changes keeps ranking against the old
 * default.
 */
package com.obmelix.android

import java.util.Comparator

class ThenByDescendingRecommendedComparator(
    private val previous: Comparator<DiscoveredPrinter>,
    private val activity: PrinterManagerActivity,
    private val savedPrinter: SavedPrinterTarget?
) : Comparator<DiscoveredPrinter> {
    override fun compare(left: DiscoveredPrinter, right: DiscoveredPrinter): Int {
        val primary = previous.compare(left, right)
        return if (primary != 0) {
            primary
        } else {
            compareValues(
                activity.shouldRecommendPrinter(right, savedPrinter),
                activity.shouldRecommendPrinter(left, savedPrinter)
            )
        }
    }
}
