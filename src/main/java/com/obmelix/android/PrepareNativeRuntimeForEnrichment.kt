/*
 * Enrichment prepares its runtime through the activity's shared native reader setup.
 */
package com.obmelix.android

internal suspend fun prepareNativeRuntimeForEnrichment(
    activity: NewMainActivity,
): Result<Pair<String, String>> {
    return activity.prepareNativeReaderRuntime()
}
