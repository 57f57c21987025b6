package com.obmelix.android

/**
 * 实际提交查询，结果以 Result 返回，调用方只关心成功/失败即可。
 */
internal suspend fun NewMainActivity.submitQueriesResult(
    identifier: String,
    services: List<UltraQueryService>
): Result<List<UltraQueryQueryResult>> =
    ultraQueryApi.submitQueries(
        fullDomainUrl = appPrefs.fullDomainUrl,
        userToken = appPrefs.userToken,
        imeiSn = identifier,
        services = services
    )
