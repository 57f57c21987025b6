/*
 * Orders DeviceNameCandidate items by descending score. Both arguments are cast, so any other type
 * throws ClassCastException.
 */
package com.obmelix.android

private class DeviceNameScoreComparator<T : Any> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as DeviceInfoFormatter.DeviceNameCandidate).score, (a as DeviceInfoFormatter.DeviceNameCandidate).score)
}
