/*
 * Escapes a string into a literal regex pattern, so metacharacters match themselves.
 */
package com.obmelix.android

private val EscapedKeyFormatter: (String) -> CharSequence = { Regex.escape(it) }
