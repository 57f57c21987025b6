package com.obmelix.android

/**
 * 拉取远程配置，结果以 Result 返回。
 */
internal suspend fun NewMainActivity.fetchRemoteConfig(): Result<UltraQueryConfig> =
    ultraQueryApi.fetchConfig(
        fullDomainUrl = appPrefs.fullDomainUrl,
        userToken = appPrefs.userToken
    )
