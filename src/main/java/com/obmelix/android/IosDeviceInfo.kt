/*
 * Holds one parsed iOS device snapshot and decides, through hasMoreDataThan, whether it should
 * replace an earlier one. The check looks at raw key count first, then at core hardware fields
 * that are unusable in the other snapshot but present here.
 */
package com.obmelix.android

data class IosDeviceInfo(
    val deviceName: String,
    val productType: String,
    val productVersion: String,
    val udid: String,
    val serialNumber: String,
    val imei: String,
    val batteryInfo: String,
    val storageTotal: String,
    val storageAvailable: String,
    val memoryInfo: String,
    val rawInfo: Map<String, String>,
    val fiveCodeMatchResult: FiveCodeMatchResult? = null
) {
    /**
     * 比较两个设备信息对象，判断本设备（this）是否比对方（other）提供了更丰富的原始数据。
     */
    fun hasMoreDataThan(other: IosDeviceInfo?): Boolean {
        if (other == null) return true
        // 检查原始字典大小：新数据字段更多则优选
        if (this.rawInfo.size > other.rawInfo.size) return true

        // 核心字段检查：如果旧数据为空但新数据有值，也应优选
        val corefields = listOf(
            listOf("WifiAddress"),
            listOf("BluetoothAddress"),
            listOf("DieID", "UniqueChipID"),
            listOf("RearFacingCameraModuleSerialNumber", "BackCameraModuleSerialNumString"),
            listOf("FrontFacingCameraModuleSerialNumber", "FrontCameraModuleSerialNumString")
        )

        // Even with fewer raw keys, this wins when any core group is usable here but not in other,
        // e.g. other lacks WifiAddress and this has it.
        for (keys in corefields) {
            val oldVal = findValue(other.rawInfo, keys)
            val newVal = findValue(this.rawInfo, keys)
            // 如果旧数据没有但新数据有，说明 this 提供了以前缺失的数据
            if (oldVal == null && newVal != null) return true
        }

        return false
    }

    /**
     * The first entry whose key contains any target name decides. If its value is blank or a
     * listed placeholder, null is returned without checking later matches, and "N/A" is compared
     * case-sensitively.
     */
    private fun findValue(map: Map<String, String>, keys: List<String>): String? {
        // 不区分大小写的模糊匹配
        val entry = map.entries.find { (eKey, _) ->
            keys.any { targetKey -> eKey.contains(targetKey, ignoreCase = true) }
        }
        return entry?.value?.takeIf { value ->
            val trimmedVal = value.trim()
            trimmedVal.isNotBlank() && trimmedVal != "N/A" && trimmedVal != "不可用" && trimmedVal != "不能获取"
        }
    }
}
