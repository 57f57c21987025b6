/*
 * Device actions, each with a native command name; EXIT_RECOVERY has none and stores null.
 */
package com.obmelix.android

enum class DeviceActionId(val nativeName: String?) {
    RESTART("restart"),
    SHUTDOWN("shutdown"),
    ENTER_RECOVERY("enter_recovery"),
    EXIT_RECOVERY(nativeName = null),
}
