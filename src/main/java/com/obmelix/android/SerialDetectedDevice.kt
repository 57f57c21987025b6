/*
 * Holds one device identification produced by the stream parser. requestKey joins the serial (or
 * the placeholder when there is none), iBoot version, model and CPFM with '|', so equal identities
 * give equal keys.
 */
package com.obmelix.android

data class SerialDetectedDevice(
    val sessionId: Int,
    val serialNumber: String,
    val hasSerialNumber: Boolean,
    val iBootVersion: String,
    val iBootModel: String,
    val cpfm: String,
    val isRecycleDevice: Boolean,
    val recycleNotice: String,
    val rawText: String,
) {
    fun requestKey(): String = listOf(
        serialDisplay,
        iBootVersion,
        iBootModel,
        cpfm,
    ).joinToString("|")

    /**
     * requestKey uses this, so every device without a serial shares the same placeholder text in
     * its key.
     */
    val serialDisplay: String
        get() = if (hasSerialNumber) serialNumber else NO_SERIAL_PLACEHOLDER

    companion object {
        const val NO_SERIAL_PLACEHOLDER = "无序列号"
        const val RECYCLE_NOTICE = "此设备无法查询,但是联系管理员询价!"
    }
}
