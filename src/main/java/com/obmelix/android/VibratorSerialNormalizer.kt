/*
 * Passes each candidate unchanged to the formatter's normalizeComponentSerialCandidate and returns
 * its nullable result.
 */
package com.obmelix.android

private class VibratorSerialNormalizer(private val formatter: DeviceInfoFormatter) : (String) -> String? {
    override fun invoke(candidate: String): String? = formatter.normalizeComponentSerialCandidate(candidate)
}
