/*
 * Carries device identity, build and hardware fields for a lookup, each defaulting to an empty
 * string, and builds a pipe-joined key from six of them.
 */
package com.obmelix.android

data class UltraDeviceInfoLookupPayload(
    val internationalMobileEquipmentIdentity: String = "",
    val internationalMobileEquipmentIdentity2: String = "",
    val hardwareModel: String = "",
    val productType: String = "",
    val firmwareVersion: String = "",
    val productVersion: String = "",
    val buildVersion: String = "",
    val modelNumber: String = "",
    val regionInfo: String = "",
    val serialNumber: String = "",
    val mpn: String = "",
    val basebandStatus: String = "",
    val extendRegulatoryModelNumber: String = "",
    val extendTotalDiskCapacity: String = "",
    val extendDeviceEnclosureColor: String = ""
) {
    /**
     * Fields keep this fixed order and empty ones still keep their slot, so serial "A" with the
     * other five empty gives "A|||||".
     */
    fun requestKey(): String =
        listOf(
            serialNumber,
            internationalMobileEquipmentIdentity,
            productType,
            buildVersion,
            modelNumber,
            regionInfo
        ).joinToString(separator = "|")
}
