/*
 * Retries one service's query on the IO dispatcher, replaces that service's entry in the
 * activity's result list, then refreshes identification and redraws.
 */
package com.obmelix.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runSingleQuery(
    requestGeneration: Long,
    activity: NewMainActivity,
    identifier: String,
    service: UltraQueryService,
    serviceId: Int,
) {
    val result = withContext(Dispatchers.IO) {
        retrySingleQueryResult(activity, identifier, service)
    }
    // Leaving early also leaves isQuerySubmitting untouched for the newer request.
    if (requestGeneration != activity.queryRequestGeneration) return
    activity.isQuerySubmitting = false
    // Only the first result is used, so a successful empty list reaches the error branch with the
    // default message.
    val retriedResult = result.getOrNull()?.firstOrNull()
    if (retriedResult != null) {
        activity.queryResults = activity.queryResults.map { item ->
            if (item.serviceId == serviceId) retriedResult else item
        }
    } else {
        val errMessage = result.exceptionOrNull()?.message ?: "未知错误"
        activity.toast("查询失败: $errMessage")
        // The entry with this serviceId becomes a run error with polling off.
        activity.queryResults = activity.queryResults.map { item ->
            if (item.serviceId == serviceId) {
                item.copy(
                    status = "run_error",
                    statusText = "执行异常",
                    message = "查询异常",
                    shouldPoll = false,
                    isSuccess = false,
                )
            } else item
        }
    }
    activity.refreshBuiltInIdentificationResult()
    activity.renderAllStates()
}
