/*
 * Nine guide states with HIDDEN first; the enum carries no data or behavior.
 */
package com.obmelix.android

enum class DeviceGuideState {
    HIDDEN,
    USB_PERMISSION,
    READING,
    WAITING_TRUST,
    DEVICE_LOCKED,
    TRUST_DENIED,
    CONNECTION_LIMITED,
    TRANSIENT_RETRY,
    PHOTOS_PROMPT,
}
