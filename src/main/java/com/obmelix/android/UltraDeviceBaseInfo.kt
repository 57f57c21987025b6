/*
 * Holds a device's basic identity as string fields that default to empty, plus an optional
 * five-code match result and a raw string map. hasMeaningfulContent tells whether any core text
 * field has real content, and toRawResultText renders the filled fields as Chinese-labelled lines
 * in a fixed order. The two companion factories build instances from either a local device info
 * plus lookup payload, or a serially detected device.
 */
package com.obmelix.android

data class UltraDeviceBaseInfo(
    val ibootModel: String = "",
    val deviceModel: String = "",
    val deviceName: String = "",
    val deviceImage: String = "",
    val regionInfo: String = "",
    val ibootVersion: String = "",
    val softVer: String = "",
    val buildVer: String = "",
    val deviceOnlyName: String = "",
    val fiveCodeMatch: FiveCodeMatchResult? = null,
    val raw: Map<String, String> = emptyMap()
) {
    /**
     * Only these seven fields count; deviceImage, deviceOnlyName, fiveCodeMatch and raw are
     * ignored, and whitespace-only values count as empty.
     */
    fun hasMeaningfulContent(): Boolean {
        return listOf(
            deviceName,
            deviceModel,
            softVer,
            buildVer,
            ibootModel,
            ibootVersion,
            regionInfo
        ).any { it.trim().isNotEmpty() }
    }

    fun toRawResultText(): String {
        val builder = StringBuilder()
        builder.appendLineIfNotBlank("设备名称", deviceName)
        builder.appendLineIfNotBlank("设备型号", deviceModel)
        builder.appendLineIfNotBlank("地区", regionInfo)
        builder.appendLineIfNotBlank("软件版本", softVer)
        builder.appendLineIfNotBlank("构建版本", buildVer)
        builder.appendLineIfNotBlank("iBoot版本", ibootVersion)
        builder.appendLineIfNotBlank("iBoot型号", ibootModel)
        // The final trim strips surrounding whitespace from the joined text.
        return builder.toString().trim()
    }

    companion object {
        fun fallbackFromLocal(
            info: IosDeviceInfo,
            payload: UltraDeviceInfoLookupPayload
        ): UltraDeviceBaseInfo {
            return UltraDeviceBaseInfo(
                ibootModel = payload.hardwareModel,
                deviceModel = payload.productType.ifBlank { info.productType },
                deviceName = DeviceInfoFormatter.bestDeviceTitle(info),
                regionInfo = payload.regionInfo,
                ibootVersion = payload.firmwareVersion,
                softVer = payload.productVersion.ifBlank { info.productVersion },
                buildVer = payload.buildVersion
            )
        }

        /**
         * Only the iBoot model and version come from the serial device, so the model string fills
         * ibootModel, deviceModel and deviceName, with a fixed Chinese placeholder name when it is
         * blank.
         */
        fun fallbackFromSerial(info: SerialDetectedDevice): UltraDeviceBaseInfo {
            return UltraDeviceBaseInfo(
                ibootModel = info.iBootModel,
                deviceModel = info.iBootModel,
                deviceName = info.iBootModel.ifBlank { "工程线识别设备" },
                ibootVersion = info.iBootVersion
            )
        }
    }
}
