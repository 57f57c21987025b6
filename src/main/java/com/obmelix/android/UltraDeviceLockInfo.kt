package com.obmelix.android

/**
 * Lock details from electron_get_lock_info_by_device_info. resultLines, when set, replace the
 * server's result list in the raw result text.
 */
data class UltraDeviceLockInfo(
    val lockCode: Int = 0,
    val lockMessage: String = "",
    val lockSimLock: String = "",
    val lockCarrier: String = "",
    val lockResultStr: String = "",
    val lockResultList: List<String> = emptyList(),
    val rawFields: Map<String, String> = emptyMap(),
    val resultLines: List<String> = emptyList()
) {
    /**
     * The result lines, else the server's list, else its result string; blank when none is given.
     */
    fun toRawResultText(): String =
        resultLines.ifEmpty { lockResultList }.joinToString("\n").ifBlank { lockResultStr }.trim()

    companion object {
        /**
         * A lookup that did not run or failed: the message stands in for both lock values, as the
         * lookup's progress note does.
         */
        fun failed(message: String): UltraDeviceLockInfo =
            UltraDeviceLockInfo(lockCode = -1, lockMessage = message, lockSimLock = message, lockCarrier = message)
    }
}
