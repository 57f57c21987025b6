/*
 * Describes an API log entry by channel, action and optional string tags.
 */
package com.obmelix.android

data class ApiLogRequestSpec(
    val channel: String,
    val action: String,
    val tags: Map<String, String> = emptyMap()
)
