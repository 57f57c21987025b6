package com.obmelix.android

/**
 * Settings screen snapshot that SettingsFragment renders.
 */
data class SettingsUiState(
    val accountName: String,
    val accountMeta: String,
    val showAccountMeta: Boolean,
    val avatarUrl: String,
    val loginStatusText: String,
    val loginStatusTone: LoginStatusTone,
    val isAccountSyncing: Boolean,
    val siteSummary: String,
    val printerSummary: String,
    val templateSummary: String,
    val versionSummary: String,
    val autoQueryEnabled: Boolean,
    val autoPrintEnabled: Boolean,
    val showDeveloperTools: Boolean,
    val showApiLogsEntry: Boolean,
    val showLoginButton: Boolean,
    val showLogout: Boolean
)
