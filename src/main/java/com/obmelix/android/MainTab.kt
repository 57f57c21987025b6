package com.obmelix.android

/**
 * Top-level tabs of the main screen, in declaration order.
 */
enum class MainTab {
    HOME, QUERY, SETTINGS
}
