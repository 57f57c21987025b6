/*
 * Passes each received serial text chunk unchanged to consumeSerialChunk.
 */
package com.obmelix.android

internal fun NewMainActivity.forwardSerialChunk(text: String) {
    consumeSerialChunk(text)
}
