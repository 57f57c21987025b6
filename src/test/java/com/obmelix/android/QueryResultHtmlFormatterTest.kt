/*
 * Checks the two outputs of QueryResultHtmlFormatter. toDisplayText returns styled text from the
 * formatted HTML or the trimmed raw text, depending on showRawResult, and falls back when a field
 * is empty. toPlainText strips the markup and normalises spacing. Results come from
 * DeviceInfoFormatterTest's queryResult helper.
 */
package com.obmelix.android

import android.graphics.Color
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.obmelix.android.DeviceInfoFormatterTest.Companion.queryResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QueryResultHtmlFormatterTest {

    @Test
    fun displayTextTurnsColouredSpansAndLineBreaksIntoStyledText() {
        val result = queryResult("<span style=\"color: #ff0000; font-weight:bold\">已锁定</span>\nIMEI: 356789012345678")
        // Cast to Spanned because formatted mode yields styled text, whereas raw mode is compared
        // as a plain string below.
        val shown = QueryResultHtmlFormatter.toDisplayText(result, showRawResult = false) as Spanned
        assertEquals("已锁定\nIMEI: 356789012345678", shown.toString())
        // single() proves the bold weight adds no colour span. Only the colour declaration does.
        val span = shown.getSpans(0, shown.length, ForegroundColorSpan::class.java).single()
        assertEquals(Color.RED, span.foregroundColor)
        assertEquals("已锁定", shown.subSequence(shown.getSpanStart(span), shown.getSpanEnd(span)).toString())

        // A background colour set first is not taken for the text's colour.
        val shaded = queryResult("<span style=\"background-color: #ffff00; color: #ff0000\">已锁定</span>")
        val shadedText = QueryResultHtmlFormatter.toDisplayText(shaded, showRawResult = false) as Spanned
        assertEquals(Color.RED, shadedText.getSpans(0, shadedText.length, ForegroundColorSpan::class.java).single().foregroundColor)
    }

    @Test
    fun displayTextPicksTheSourceForTheMode() {
        val result = queryResult("<b>格式化</b>", raw = "  原始 & <未解析\r\n第二行  ")
        // Raw mode trims the outer spaces but keeps the inner line break and leaves & and < as
        // typed.
        assertEquals("原始 & <未解析\r\n第二行", QueryResultHtmlFormatter.toDisplayText(result, showRawResult = true))
        assertEquals("格式化", QueryResultHtmlFormatter.toDisplayText(result, showRawResult = false).toString())
        // With no formatted text, formatted mode falls back to the raw text.
        assertEquals("原始 & <未解析\r\n第二行", QueryResultHtmlFormatter.toDisplayText(result.copy(formattedResult = ""), false))
        val empty = result.copy(formattedResult = "", rawResult = "", message = "订单处理中")
        // With both texts empty, formatted mode shows the message, while raw mode shows a fixed
        // placeholder instead of the message.
        assertEquals("订单处理中", QueryResultHtmlFormatter.toDisplayText(empty, false))
        assertEquals("暂无结果", QueryResultHtmlFormatter.toDisplayText(empty, true))
    }

    @Test
    fun plainTextUsesPlainSpacesAndAtMostOneBlankLine() {
        val result = queryResult("<p>型号:&nbsp;iPhone 13</p>\n\n\n\n<p>颜色: 午夜色</p>")
        // &nbsp; becomes an ordinary space, and the four newlines between paragraphs collapse to a
        // single blank line.
        assertEquals("型号: iPhone 13\n\n颜色: 午夜色", QueryResultHtmlFormatter.toPlainText(result, false))
    }
}
