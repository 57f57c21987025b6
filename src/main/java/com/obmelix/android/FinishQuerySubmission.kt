/*
 * Runs the query submission on the IO dispatcher. Only if no newer request has started, it clears
 * the submitting flag, stores the results or an empty list, and re-renders.
 */
package com.obmelix.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 Dispatchers.IO 上提交查询，完成后更新查询结果与界面。
 */
internal suspend fun NewMainActivity.finishQuerySubmission(
    requestGeneration: Long,
    triggeredAutomatically: Boolean,
    identifier: String,
    services: List<UltraQueryService>
) {
    val result = withContext(Dispatchers.IO) {
        submitQueriesResult(identifier, services)
    }
    // 请求期间 generation 已变化时直接抛弃结果（不再更新 UI）。
    if (requestGeneration != queryRequestGeneration) return
    // Cleared only after the generation check, so a stale request never resets the flag that a
    // newer request owns.
    isQuerySubmitting = false
    result.fold(
        onSuccess = { items ->
            queryResults = items
        },
        onFailure = { throwable ->
            loge("联网查询失败: ${throwable.message}")
            if (!triggeredAutomatically) toast("联网查询失败")
            queryResults = emptyList()
        }
    )
    refreshBuiltInIdentificationResult()
    renderAllStates()
    if (result.isSuccess && !triggeredAutomatically) {
        toast("查询已完成")
    }
    querySubmitJob = null
}
