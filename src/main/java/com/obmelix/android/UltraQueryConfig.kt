/*
 * Holds a soft name, notice text and version string together as one value.
 */
package com.obmelix.android

data class UltraQueryConfig(
    val softName: String,
    val appSoftNotice: String,
    val softVersions: String
)
