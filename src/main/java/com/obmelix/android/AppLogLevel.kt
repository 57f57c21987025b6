package com.obmelix.android

/**
 * Levels are declared from lowest to highest severity, so ordinal order follows severity.
 */
enum class AppLogLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR
}
