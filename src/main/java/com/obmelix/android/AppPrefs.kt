/*
 * Typed wrapper over one private SharedPreferences file holding the login session, server URLs,
 * printer and template choices, auto-query and auto-print switches, and sync timestamps. Every
 * String property trims on both write and read and returns an empty string when nothing is stored.
 * Numeric setters clamp negatives to zero, and every setter uses apply(), so the in-memory value
 * changes at once while the disk write happens in the background. The helper methods at the end
 * are built on these properties: they parse or build the service-ID CSV and reset related groups
 * of keys together.
 */
package com.obmelix.android

import android.content.Context
import android.content.SharedPreferences

class AppPrefs(context: Context) {

    /**
     * The same file name must be used everywhere these keys are read, or the values will appear
     * empty.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("obmelix_app_prefs", Context.MODE_PRIVATE)

    /**
     * orEmpty covers a null stored value, so callers always get a non-null, trimmed String; an
     * unset key reads as an empty string.
     */
    var fullDomainUrl: String
        get() = prefs.getString(KEY_FULL_DOMAIN_URL, "")?.trim().orEmpty()
        set(value) {
            prefs.edit().putString(KEY_FULL_DOMAIN_URL, value.trim()).apply()
        }

    var showDomainUrl: String
        get() = prefs.getString(KEY_SHOW_DOMAIN_URL, "")?.trim().orEmpty()
        set(value) {
            prefs.edit().putString(KEY_SHOW_DOMAIN_URL, value.trim()).apply()
        }

    var userToken: String
        get() = prefs.getString(KEY_USER_TOKEN, "")?.trim().orEmpty()
        set(value) {
            prefs.edit().putString(KEY_USER_TOKEN, value.trim()).apply()
        }

    var userId: String
        get() = prefs.getString(KEY_USER_ID, "")?.trim().orEmpty()
        set(value) {
            prefs.edit().putString(KEY_USER_ID, value.trim()).apply()
        }

    var username: String
        get() = prefs.getString(KEY_USERNAME, "")?.trim().orEmpty()
        set(value) {
            prefs.edit().putString(KEY_USERNAME, value.trim()).apply()
        }

    var avatarUrl: String
        get() = prefs.getString(KEY_AVATAR_URL, "")?.trim().orEmpty()
        set(value) {
            prefs.edit().putString(KEY_AVATAR_URL, value.trim()).apply()
        }

    var nickname: String
        get() = prefs.getString(KEY_NICKNAME, "")?.trim().orEmpty()
        set(value) {
            prefs.edit().putString(KEY_NICKNAME, value.trim()).apply()
        }

    var balanceText: String
        get() = prefs.getString(KEY_BALANCE_TEXT, "")?.trim().orEmpty()
        set(value) {
            prefs.edit().putString(KEY_BALANCE_TEXT, value.trim()).apply()
        }

    var selectedPrinterName: String
        get() = prefs.getString(KEY_SELECTED_PRINTER_NAME, "")?.trim().orEmpty()
        set(value) {
            prefs.edit().putString(KEY_SELECTED_PRINTER_NAME, value.trim()).apply()
        }

    var selectedPrinterMac: String
        get() = prefs.getString(KEY_SELECTED_PRINTER_MAC, "")?.trim().orEmpty()
        set(value) {
            prefs.edit().putString(KEY_SELECTED_PRINTER_MAC, value.trim()).apply()
        }

    var selectedPrinterTransport: String
        get() = prefs.getString(KEY_SELECTED_PRINTER_TRANSPORT, "")?.trim().orEmpty()
        set(value) {
            prefs.edit().putString(KEY_SELECTED_PRINTER_TRANSPORT, value.trim()).apply()
        }

    /**
     * An unset key falls back to DEFAULT_TEMPLATE_NAME, but a stored empty string is returned as
     * empty rather than as the default.
     */
    var selectedTemplateName: String
        get() = prefs.getString(KEY_SELECTED_TEMPLATE_NAME, DEFAULT_TEMPLATE_NAME)?.trim().orEmpty()
        set(value) {
            prefs.edit().putString(KEY_SELECTED_TEMPLATE_NAME, value.trim()).apply()
        }

    /**
     * Defaults to true, so auto-query is on until it is explicitly turned off; auto-print below
     * defaults to off.
     */
    var autoQueryEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_QUERY_ENABLED, true)
        set(value) {
            prefs.edit().putBoolean(KEY_AUTO_QUERY_ENABLED, value).apply()
        }

    var autoPrintEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_PRINT_ENABLED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_AUTO_PRINT_ENABLED, value).apply()
        }

    var autoQueryServiceIdsCsv: String
        get() = prefs.getString(KEY_AUTO_QUERY_SERVICE_IDS_CSV, "")?.trim().orEmpty()
        set(value) {
            prefs.edit().putString(KEY_AUTO_QUERY_SERVICE_IDS_CSV, value.trim()).apply()
        }

    var apiLogMenuUnlocked: Boolean
        get() = prefs.getBoolean(KEY_API_LOG_MENU_UNLOCKED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_API_LOG_MENU_UNLOCKED, value).apply()
        }

    var cachedServiceCount: Int
        get() = prefs.getInt(KEY_CACHED_SERVICE_COUNT, 0)
        set(value) {
            // Negative counts are stored as 0; for example, -3 is saved as 0.
            prefs.edit().putInt(KEY_CACHED_SERVICE_COUNT, value.coerceAtLeast(0)).apply()
        }

    var lastServiceSyncAtMs: Long
        get() = prefs.getLong(KEY_LAST_SERVICE_SYNC_AT_MS, 0L)
        set(value) {
            // Negative timestamps are clamped to 0, which is also the value returned when a sync
            // has never happened.
            prefs.edit().putLong(KEY_LAST_SERVICE_SYNC_AT_MS, value.coerceAtLeast(0L)).apply()
        }

    var lastUpdateCheckAtMs: Long
        get() = prefs.getLong(KEY_LAST_UPDATE_CHECK_AT_MS, 0L)
        set(value) {
            prefs.edit().putLong(KEY_LAST_UPDATE_CHECK_AT_MS, value.coerceAtLeast(0L)).apply()
        }

    var cachedTemplatesJson: String
        get() = prefs.getString(KEY_CACHED_TEMPLATES_JSON, "")?.trim().orEmpty()
        set(value) {
            prefs.edit().putString(KEY_CACHED_TEMPLATES_JSON, value.trim()).apply()
        }

    var lastTemplateSyncAtMs: Long
        get() = prefs.getLong(KEY_LAST_TEMPLATE_SYNC_AT_MS, 0L)
        set(value) {
            prefs.edit().putLong(KEY_LAST_TEMPLATE_SYNC_AT_MS, value.coerceAtLeast(0L)).apply()
        }

    /**
     * Non-numeric pieces are dropped and duplicates collapse; for example, " 3,x,,7,3" becomes the
     * set {3, 7}, and an empty CSV gives an empty set.
     */
    fun loadSelectedServiceIds(): MutableSet<Int> {
        return autoQueryServiceIdsCsv
            .split(',')
            .mapNotNull { it.trim().toIntOrNull() }
            .toMutableSet()
    }

    fun saveSelectedServiceIds(serviceIds: Collection<Int>) {
        // Sorting makes the stored string stable regardless of collection order; for example, {7,
        // 3} is saved as "3,7".
        autoQueryServiceIdsCsv = serviceIds.sorted().joinToString(",")
    }

    /**
     * Clears the token, username, nickname and balance; userId and avatarUrl keep their stored
     * values.
     */
    fun clearLogin() {
        userToken = ""
        username = ""
        nickname = ""
        balanceText = ""
    }

    /**
     * Resets all three printer fields together so name, MAC and transport never describe different
     * printers.
     */
    fun clearSelectedPrinter() {
        selectedPrinterName = ""
        selectedPrinterMac = ""
        selectedPrinterTransport = ""
    }

    /**
     * Zeroing the sync time together with the JSON makes the cache look like it was never synced.
     */
    fun clearCachedTemplates() {
        cachedTemplatesJson = ""
        lastTemplateSyncAtMs = 0L
    }

    private companion object {
        const val DEFAULT_TEMPLATE_NAME = "system_built_in_template"

        const val KEY_FULL_DOMAIN_URL = "full_domain_url"
        const val KEY_SHOW_DOMAIN_URL = "show_domain_url"
        const val KEY_USER_TOKEN = "user_token"
        const val KEY_USER_ID = "user_id"
        const val KEY_USERNAME = "username"
        const val KEY_AVATAR_URL = "avatar_url"
        const val KEY_NICKNAME = "nickname"
        const val KEY_BALANCE_TEXT = "balance_text"
        const val KEY_SELECTED_PRINTER_NAME = "selected_printer_name"
        const val KEY_SELECTED_PRINTER_MAC = "selected_printer_mac"
        const val KEY_SELECTED_PRINTER_TRANSPORT = "selected_printer_transport"
        const val KEY_SELECTED_TEMPLATE_NAME = "selected_template_name"
        const val KEY_AUTO_QUERY_ENABLED = "auto_query_enabled"
        const val KEY_AUTO_PRINT_ENABLED = "auto_print_enabled"
        const val KEY_AUTO_QUERY_SERVICE_IDS_CSV = "auto_query_service_ids_csv"
        const val KEY_API_LOG_MENU_UNLOCKED = "api_log_menu_unlocked"
        const val KEY_CACHED_SERVICE_COUNT = "cached_service_count"
        const val KEY_LAST_SERVICE_SYNC_AT_MS = "last_service_sync_at_ms"
        const val KEY_LAST_UPDATE_CHECK_AT_MS = "last_update_check_at_ms"
        const val KEY_CACHED_TEMPLATES_JSON = "cached_templates_json"
        const val KEY_LAST_TEMPLATE_SYNC_AT_MS = "last_template_sync_at_ms"
    }
}
