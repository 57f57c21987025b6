/*
 * Accepts a year only if it is at most one past currentYear, e.g. with currentYear 100, 101 passes
 * and 102 fails.
 */
package com.obmelix.android

private class CandidateYearNotAfterNext(private val currentYear: Int) : (Int) -> Boolean {
    override fun invoke(year: Int): Boolean = year <= currentYear + 1
}
