/*
 * Extracts rawResult from each UltraQueryQueryResult as a CharSequence.
 */
package com.obmelix.android

private val RawResultTextTransform: (UltraQueryQueryResult) -> CharSequence = { it.rawResult }
