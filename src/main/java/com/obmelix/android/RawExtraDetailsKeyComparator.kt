/*
 * Sorts map entries by ascending key; an argument that is not a Map.Entry throws
 * ClassCastException.
 */
package com.obmelix.android

private class RawExtraDetailsKeyComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as Map.Entry<String, Any?>).key, (b as Map.Entry<String, Any?>).key)
}
