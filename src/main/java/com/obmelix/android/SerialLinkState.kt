/*
 * Stages of the serial link connection, from idle through reading or error.
 */
package com.obmelix.android

enum class SerialLinkState {
    IDLE,
    WAITING_PERMISSION,
    CONNECTING,
    WAITING_STREAM,
    READING,
    ERROR,
}
