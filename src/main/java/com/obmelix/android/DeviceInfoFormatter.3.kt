package com.obmelix.android

object DeviceInfoFormatter {

    fun bestDeviceTitle(
        info: IosDeviceInfo,
        optimizedName: String = "",
        isSerialMode: Boolean = false
    ): String {
        // A non-blank optimizedName always overrides every derived title.
        if (optimizedName.isNotBlank()) return optimizedName

        // In serial mode the model-number lookup is skipped, so the title comes only from
        // productType or deviceName.
        if (!isSerialMode) {
            val modelNo = pickRaw(info.rawInfo, "base.ModelNumber", "mobilegestalt.ModelNumber", "itunes.ModelNumber")
            extractFriendlyNameFromModelNumber(modelNo)?.let { return it }
        }

        return extractMarketingName(info.productType)
            ?: cleanFieldValue(info.deviceName)
            ?: cleanFieldValue(info.productType)
            ?: "Apple 设备"
    }

    fun resolveBestIdentifier(info: IosDeviceInfo): String {
        // The serial number is preferred over the IMEI. If both clean to null, "不能获取" is returned.
        return listOf(
            firstAvailable(
                info.serialNumber,
                pickRaw(info.rawInfo, "base.SerialNumber", "mobilegestalt.SerialNumber", "itunes.SerialNumber")
            ),
            firstAvailable(IosCellularIdentityFields.primaryImei(info.rawInfo, info.imei))
        ).firstNotNullOfOrNull { cleanFieldValue(it) } ?: "不能获取"
    }

    fun normalizeQueryResultBody(result: UltraQueryQueryResult): String {
        return cleanFieldValue(result.formattedResult)
            ?: cleanFieldValue(result.rawResult)
            ?: cleanFieldValue(result.message)
            ?: "暂无结果"
    }

    fun buildStructuredDetailsText(info: IosDeviceInfo): String {
        return buildStructuredDetails(info)
            .entries
            .joinToString("\n") { (key, value) -> "$key:\t$value" }
            .trim()
    }

    fun buildStructuredDetailsSummary(info: IosDeviceInfo): String {
        // Entries holding the placeholder "不能获取" are not counted, so a device with every field
        // unread gets the generic connected message.
        val fieldCount = buildStructuredDetails(info).values.count { it != "不能获取" }
        return if (fieldCount > 0) {
            "已读取 $fieldCount 项本机设备信息"
        } else {
            "已连接设备，可查看完整本机验机详情"
        }
    }

}
