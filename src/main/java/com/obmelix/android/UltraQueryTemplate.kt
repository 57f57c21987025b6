/*
 * Template record in which every field except name and displayName has a default, so only those
 * two are required.
 */
package com.obmelix.android

data class UltraQueryTemplate(
    val name: String,
    val displayName: String,
    val isSystem: Boolean = false,
    val userId: String? = null,
    val isBuiltIn: Boolean = false,
    val selectedSize: String = "",
    val canvasWidth: Int = 0,
    val canvasHeight: Int = 0,
    val templateJson: String = ""
)
