/*
 * Builds the action cards for a connected device, choosing the set by USB mode. buildActions is
 * the entry point: it turns actionInProgress into one busy flag and passes it down, so while any
 * action runs, no card is enabled. In normal and recovery mode, the card whose id matches the
 * running action is also flagged busy. Normal mode delegates to normalModeActions, while the other
 * modes build their lists inline.
 */
package com.obmelix.android

object DeviceActionCatalog {

    fun buildActions(
        mode: AppleUsbMode,
        hasRichDeviceInfo: Boolean,
        actionInProgress: DeviceActionId?,
    ): List<DeviceActionUi> {
        // Any non-null action counts as busy, even one whose card is not in the current mode's
        // list.
        val anyBusy = actionInProgress != null
        return when (mode) {
            // Normal-mode cards also need rich device info; without it they are still listed but
            // disabled.
            AppleUsbMode.NORMAL -> normalModeActions(
                enabled = hasRichDeviceInfo && !anyBusy,
                busyAction = actionInProgress,
            )
            // Recovery offers only the exit card, which stays enabled unless an action is running.
            AppleUsbMode.RECOVERY -> listOf(
                DeviceActionUi(
                    id = DeviceActionId.EXIT_RECOVERY,
                    title = "退出恢复",
                    subtitle = "回到正常开机",
                    iconRes = R.drawable.ic_exit_recovery_24,
                    accentColorRes = R.color.j4_success,
                    surfaceColorRes = R.color.j4_success_soft,
                    enabled = !anyBusy,
                    busy = actionInProgress == DeviceActionId.EXIT_RECOVERY,
                ),
            )
            // DFU shows a card that is always disabled. It reuses the EXIT_RECOVERY id but never
            // sets busy, so the default false applies.
            AppleUsbMode.DFU -> listOf(
                DeviceActionUi(
                    id = DeviceActionId.EXIT_RECOVERY,
                    title = "DFU 模式",
                    subtitle = "需手动重启或刷机",
                    iconRes = R.drawable.ic_recovery_mode_24,
                    accentColorRes = R.color.j4_text_muted,
                    surfaceColorRes = R.color.j4_surface_low,
                    enabled = false,
                ),
            )
            // Unknown mode yields no cards.
            AppleUsbMode.UNKNOWN -> emptyList()
        }
    }

    /**
     * All three cards share one enabled flag, while busy is compared per id; for example,
     * busyAction SHUTDOWN marks only the shutdown card.
     */
    private fun normalModeActions(
        enabled: Boolean,
        busyAction: DeviceActionId?,
    ): List<DeviceActionUi> = listOf(
        DeviceActionUi(
            id = DeviceActionId.RESTART,
            title = "重启",
            subtitle = "重新启动设备",
            iconRes = R.drawable.ic_restart_24,
            accentColorRes = R.color.j4_primary,
            surfaceColorRes = R.color.j4_primary_soft,
            enabled = enabled,
            busy = busyAction == DeviceActionId.RESTART,
        ),
        DeviceActionUi(
            id = DeviceActionId.SHUTDOWN,
            title = "关机",
            subtitle = "关闭当前设备",
            iconRes = R.drawable.ic_power_24,
            accentColorRes = R.color.j4_error,
            surfaceColorRes = R.color.j4_error_soft,
            enabled = enabled,
            busy = busyAction == DeviceActionId.SHUTDOWN,
        ),
        DeviceActionUi(
            id = DeviceActionId.ENTER_RECOVERY,
            title = "恢复模式",
            subtitle = "进入连接恢复",
            iconRes = R.drawable.ic_recovery_mode_24,
            accentColorRes = R.color.j4_warning,
            surfaceColorRes = R.color.j4_warning_soft,
            enabled = enabled,
            busy = busyAction == DeviceActionId.ENTER_RECOVERY,
        ),
    )
}
