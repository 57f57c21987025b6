/*
 * Reading prepares its runtime through the same native reader setup as enrichment.
 */
package com.obmelix.android

internal suspend fun prepareNativeRuntimeForRead(
    activity: NewMainActivity,
): Result<Pair<String, String>> {
    return activity.prepareNativeReaderRuntime()
}
