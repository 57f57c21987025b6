/*
 * Pairs one device's model, board and chip identifiers with a display name.
 */
package com.obmelix.android

internal data class RecoveryDeviceCatalogEntry(
    val productType: String,
    val hardwareModel: String,
    val boardId: Int,
    val chipId: Int,
    val displayName: String
)
