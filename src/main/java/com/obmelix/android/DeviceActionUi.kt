/*
 * Card model holding an action id, text, resource ids for the icon and colors, and enabled and
 * busy state.
 */
package com.obmelix.android

data class DeviceActionUi(
    val id: DeviceActionId,
    val title: String,
    val subtitle: String,
    val iconRes: Int,
    val accentColorRes: Int,
    val surfaceColorRes: Int,
    val enabled: Boolean,
    val busy: Boolean = false,
)
