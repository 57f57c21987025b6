/*
 * Renders a detail entry either as a "key: value" line or as a section heading.
 */
package com.obmelix.android

private val StructuredDetailLineFormatter: (Map.Entry<String, String>) -> CharSequence = { entry ->
    when {
        // A blank value with a key wrapped in 【】 becomes a heading preceded by a newline, e.g.
        // 【电池】 becomes "\n【电池】".
        entry.value.isBlank() && entry.key.startsWith("【") && entry.key.endsWith("】") ->
            "\n" + entry.key
        else -> "${entry.key}: ${entry.value}"
    }
}
