/*
 * Appends a trimmed "title: value" line to the builder, newline-separated, and skips blank values.
 */
package com.obmelix.android

internal fun StringBuilder.appendLineIfNotBlank(title: String, value: String) {
    val trimmed = value.trim()
    if (trimmed.isBlank()) return
    if (isNotEmpty()) append('\n')
    append(title).append(": ").append(trimmed)
}
