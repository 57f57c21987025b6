/*
 * Immutable state for a checkable entry; subtitle defaults empty, enabled true.
 */
package com.obmelix.android

data class SelectableServiceUi(
    val id: Int,
    val label: String,
    val subtitle: String = "",
    val checked: Boolean,
    val enabled: Boolean = true
)
