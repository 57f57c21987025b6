package com.obmelix.android

/**
 * Known devices by chip id (CPID) and board id (BDID), as recovery mode reports them, with their
 * product type and hardware model. Product types and hardware models match without regard to case.
 */
internal object RecoveryDeviceCatalog {
    private val entries = listOf(
        RecoveryDeviceCatalogEntry("iPhone10,3", "D22AP", boardId = 0x06, chipId = 0x8015, displayName = "iPhone X"),
        RecoveryDeviceCatalogEntry("iPhone11,2", "D321AP", boardId = 0x0E, chipId = 0x8020, displayName = "iPhone XS"),
        RecoveryDeviceCatalogEntry("iPhone11,8", "N841AP", boardId = 0x0C, chipId = 0x8020, displayName = "iPhone XR"),
        RecoveryDeviceCatalogEntry("iPhone12,1", "N104AP", boardId = 0x04, chipId = 0x8030, displayName = "iPhone 11"),
        RecoveryDeviceCatalogEntry("iPhone13,2", "D53gAP", boardId = 0x0C, chipId = 0x8101, displayName = "iPhone 12"),
        RecoveryDeviceCatalogEntry("iPhone14,5", "D17AP", boardId = 0x0A, chipId = 0x8110, displayName = "iPhone 13"),
    )

    fun findByChipAndBoard(chipId: Int?, boardId: Int?): RecoveryDeviceCatalogEntry? =
        entries.firstOrNull { it.chipId == chipId && it.boardId == boardId }

    fun findByProductType(productType: String?): RecoveryDeviceCatalogEntry? =
        entries.firstOrNull { it.productType.equals(productType?.trim(), ignoreCase = true) }

    fun findByHardwareModel(hardwareModel: String?): RecoveryDeviceCatalogEntry? =
        entries.firstOrNull { it.hardwareModel.equals(hardwareModel?.trim(), ignoreCase = true) }
}
