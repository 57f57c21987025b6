package com.obmelix.android

/**
 * 检查当前配置的域名，Result 由调用方 fold。
 */
internal suspend fun NewMainActivity.checkPublicDomain(): Result<UltraQueryDomainCheckResult> =
    ultraQueryApi.checkDomain(appPrefs.fullDomainUrl)
