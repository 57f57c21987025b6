/*
 * Resubmits a query for the identifier with only the given service, using the stored domain URL
 * and user token.
 */
package com.obmelix.android

internal suspend fun retrySingleQueryResult(
    activity: NewMainActivity,
    identifier: String,
    service: UltraQueryService,
): Result<List<UltraQueryQueryResult>> {
    return activity.ultraQueryApi.submitQueries(
        activity.appPrefs.fullDomainUrl,
        activity.appPrefs.userToken,
        identifier,
        listOf(service),
    )
}
