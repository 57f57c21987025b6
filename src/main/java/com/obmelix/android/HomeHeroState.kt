/*
 * Connection stages that HomeFragment maps to its hero colours, badge and icon.
 */
package com.obmelix.android

enum class HomeHeroState {
    IDLE,
    CONNECTING,
    READY
}
