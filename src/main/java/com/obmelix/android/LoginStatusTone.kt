package com.obmelix.android

/**
 * Tone used to show login status, from normal to warning.
 */
enum class LoginStatusTone {
    NORMAL,
    NEUTRAL,
    WARNING,
}
