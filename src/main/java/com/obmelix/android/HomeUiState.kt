/*
 * Holds an immutable snapshot of what the home screen shows: status texts, a notice bar, a device
 * summary, a serial monitor panel, device actions and a modal, most shown or hidden by their own
 * Boolean flags.
 */
package com.obmelix.android

/**
 * Every field after the first twelve has a default, so a caller needs only those twelve; copy()
 * can change single fields, such as showModal with the modal texts.
 */
data class HomeUiState(
    val statusTitle: String,
    val statusSubtitle: String,
    val hintText: String,
    val showNoticeBar: Boolean,
    val noticeTickerText: String,
    val noticeDialogHtml: String,
    val showDeviceSummary: Boolean,
    val deviceName: String,
    val deviceMeta: String,
    val deviceIdentifier: String,
    val connected: Boolean,
    val heroState: HomeHeroState,
    val localReportActionText: String = "查看验机详情",
    val showSerialMonitor: Boolean = false,
    val serialMonitorExpanded: Boolean = false,
    val serialMonitorTitle: String = "",
    val serialMonitorSummary: String = "",
    val serialMonitorContent: String = "",
    val canClearIdentifier: Boolean = false,
    val showDeviceActions: Boolean = false,
    val deviceActions: List<DeviceActionUi> = emptyList(),
    val showModal: Boolean = false,
    val modalTitle: String = "",
    val modalSubtitle: String = "",
    val modalExtraHint: String = ""
)
