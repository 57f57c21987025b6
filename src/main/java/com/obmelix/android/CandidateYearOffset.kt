/*
 * Adds ten to its integer argument, so 5 maps to 15.
 */
package com.obmelix.android

private val CandidateYearOffset: (Int) -> Int = { it + 10 }
