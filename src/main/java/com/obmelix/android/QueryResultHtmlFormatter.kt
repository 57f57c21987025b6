/*
 * Picks the text to show for a query result and, only when that text contains something tag-like,
 * turns it into styled text through HtmlCompat's legacy mode; otherwise the picked text is
 * returned trimmed. Before parsing, line breaks and span colours are rewritten into forms the
 * legacy parser renders. toPlainText runs the same path and then flattens the styled result into
 * tidy plain text.
 */
package com.obmelix.android

import android.text.Spanned
import androidx.core.text.HtmlCompat

object QueryResultHtmlFormatter {
    fun toDisplayText(result: UltraQueryQueryResult, showRawResult: Boolean): CharSequence {
        val source = pickSource(result, showRawResult)
        // The tag test needs a letter after "<" or "</", so text such as "x<1" stays plain and is
        // only trimmed.
        if (!looksLikeHtml(source)) return source.trim()
        return HtmlCompat.fromHtml(normalizeHtml(source), HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    fun toPlainText(result: UltraQueryQueryResult, showRawResult: Boolean): String {
        return toDisplayText(result, showRawResult)
            .toString()
            .replace('\u00A0', ' ')
            .replace(Regex("\\n{3,}"), "\n\n")
            .trim()
    }

    private fun pickSource(result: UltraQueryQueryResult, showRawResult: Boolean): String {
        // With showRawResult set, rawResult is used even when blank, and the placeholder below
        // then applies.
        val value = if (showRawResult) {
            result.rawResult
        } else if (result.formattedResult.isNotBlank()) {
            result.formattedResult
        } else if (result.rawResult.isNotBlank()) {
            result.rawResult
        } else {
            result.message
        }
        // Any blank choice falls back to a fixed placeholder, so the result is never empty before
        // trimming.
        return value.ifBlank { "暂无结果" }
    }

    private fun looksLikeHtml(source: String): Boolean = Regex("</?[a-zA-Z][^>]*>")
        .containsMatchIn(source)

    // Turns line breaks into <br/> and <span ... color:...> tags into <font color="..."> tags.
    private fun normalizeHtml(source: String): String {
        return source
            .replace("\r\n", "\n")
            .replace("\n", "<br/>")
            .replace(SPAN_TAG_REGEX) { match ->
                val attrs = match.groupValues[1]
                // For attrs ' style="color: #ff0000;"' the captured value is "#ff0000", because
                // the capture stops at a semicolon, quote or space.
                val color = COLOR_REGEX.find(attrs)?.groupValues?.get(1)?.trim()?.trim('"', '\'')
                // Every opening span becomes a font tag, even without a colour, so that each
                // rewritten </span> still closes a matching tag.
                if (color.isNullOrBlank()) "<font>" else "<font color=\"$color\">"
            }
            .replace(SPAN_CLOSE_REGEX, "</font>")
    }

    private val SPAN_TAG_REGEX = Regex("<span\\b([^>]*)>", RegexOption.IGNORE_CASE)
    private val SPAN_CLOSE_REGEX = Regex("</span>", RegexOption.IGNORE_CASE)
    // Not preceded by a word character or '-', so "background-color" is not taken for the text colour.
    private val COLOR_REGEX = Regex("(?<![\\w-])color\\s*:\\s*([^;'\" ]+)", RegexOption.IGNORE_CASE)
}
