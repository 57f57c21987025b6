/*
 * Renders label bitmaps for printing and for on-screen preview from a label template and a
 * RenderModel of device query data. The label size is resolved in millimetres and converted to
 * printer dots at 8 per mm, with the width rounded up to a multiple of 8; the preview multiplies
 * both sides by 4. Built-in or blank templates get a fixed layout of one QR code and four text
 * rows. Custom templates are parsed from JSON elements that are scaled to fit the bitmap, and any
 * exception while parsing or drawing falls back to the built-in layout. Text values come from
 * resolveSystemTextValue and resolveApiText, which cut segments out of the joined raw query
 * results with safeSubString and take the first usable candidate through firstMeaningful.
 */
package com.obmelix.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.Html
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.util.Locale

import kotlin.math.abs
import kotlin.math.roundToInt

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state: every function works only from its arguments and the constant fields, so
 * calls can be made in any order and from any caller.
 */
object LabelTemplateRenderer {
    /**
     * Inputs for one render. A null optional field means that source is missing, and each lookup
     * falls through to its next candidate. queryIdentifier is encoded directly by "barcode"
     * elements and is also used as a fallback serial (9–14 characters) or IMEI (exactly 15
     * characters).
     */
    data class RenderModel(
        val deviceInfo: IosDeviceInfo?,
        val queryIdentifier: String,
        val queryResults: List<UltraQueryQueryResult>,
        val baseInfoResult: UltraQueryQueryResult? = null,
        val softwareVersion: String? = null,
        val serialBaseInfo: UltraDeviceBaseInfo? = null,
        val lockInfo: UltraDeviceLockInfo? = null
    )

    /**
     * Printer resolution used to turn millimetres into bitmap pixels, so a 50 mm side becomes 400
     * dots.
     */
    private const val DOTS_PER_MM = 8
    /**
     * Candidate label sizes used when the size has to be inferred from the canvas shape. Their
     * width-to-height ratios are 2.0, about 1.667 and 1.25.
     */
    private val KNOWN_LABEL_SIZES_MM = listOf(
        30 to 15,
        50 to 30,
        50 to 40
    )
    /**
     * Keywords that normalizePrintResultText moves onto their own line.
     */
    private val RESULT_KEYWORDS = listOf(
        "", "", "",
        "", "", "", "", "",
        "", "", "", "",
        "", "", ""
    )

    /**
     * 模板尺寸描述
     */
    fun describeTemplateSize(template: UltraQueryTemplate): String {
        val (widthMm, heightMm) = resolveTemplateSizeMm(template)
        return "${widthMm}${heightMm}"
    }

    /**
     * 模板预览使用的宽高比（宽/高）
     */
    fun previewAspectRatio(template: UltraQueryTemplate): Float {
        val (widthMm, heightMm) = resolveTemplateSizeMm(template)
        // Uses the unclamped millimetre size, so the ratio follows the template even when printing
        // enlarges it to the 30×15 mm minimum. For example, 50×30 gives about 1.667. The maxOf
        // guard only protects against division by zero.
        return widthMm.toFloat() / maxOf(heightMm, 1)
    }

    /** 渲染预览图（4 倍分辨率） */
    fun renderPreviewBitmap(template: UltraQueryTemplate, model: RenderModel): Bitmap {
        // Rendering at four times the size keeps the same layout, because every position is
        // derived from the bitmap size. For example, 50×30 mm becomes 400×240 dots and then
        // 1600×960 pixels.
        val (width, height) = resolveBitmapSizePx(template, scaleMultiplier = 4)
        return renderBitmap(template, model, width, height)
    }

    /** 渲染真实打印图 */
    fun renderPrintBitmap(template: UltraQueryTemplate, model: RenderModel): Bitmap {
        val (width, height) = resolveBitmapSizePx(template, scaleMultiplier = 1)
        return renderBitmap(template, model, width, height)
    }

    private fun renderBitmap(
        template: UltraQueryTemplate,
        model: RenderModel,
        targetWidthPx: Int,
        targetHeightPx: Int
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(targetWidthPx, targetHeightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Codes and text are drawn only in black, so the white fill provides the label background
        // and the light modules of the codes.
        canvas.drawColor(Color.WHITE)

        // Built-in templates and templates without JSON never reach the JSON parser.
        if (template.isBuiltIn || template.templateJson.isBlank()) {
            renderBuiltInTemplate(canvas, targetWidthPx, targetHeightPx, model)
            return bitmap
        }

        runCatching {
            val root = JSONObject(template.templateJson)
            // The design width is taken from the template column if it is positive, then from the
            // JSON canvas width string, and finally from the target width, which gives a scale of
            // 1.
            val designWidth = template.canvasWidth.takeIf { it > 0 }
                ?: root.optJSONObject("canvas")?.optString("width")?.toFloatOrNull()?.roundToInt()
                ?: targetWidthPx
            val designHeight = template.canvasHeight.takeIf { it > 0 }
                ?: root.optJSONObject("canvas")?.optString("height")?.toFloatOrNull()?.roundToInt()
                ?: targetHeightPx

            // Uses one uniform scale so that elements keep their proportions, and centres the
            // design on the longer axis. For example, a 400×300 design on a 400×240 bitmap gets
            // scaleX 1 and scaleY 0.8, so scale is 0.8, offsetX is (400−320)/2 = 40 and offsetY is
            // 0.
            val scaleX = targetWidthPx.toFloat() / maxOf(designWidth, 1)
            val scaleY = targetHeightPx.toFloat() / maxOf(designHeight, 1)
            val scale = minOf(scaleX, scaleY)
            val offsetX = (targetWidthPx - designWidth * scale) / 2f
            val offsetY = (targetHeightPx - designHeight * scale) / 2f

            val elements = parseElements(root.opt("elements"))
            for (element in elements) {
                renderElement(canvas, element, scale, offsetX, offsetY, model)
            }
        }.onFailure {
            renderBuiltInTemplate(canvas, targetWidthPx, targetHeightPx, model)
        }

        return bitmap
    }

    private fun renderBuiltInTemplate(
        canvas: Canvas,
        width: Int,
        height: Int,
        model: RenderModel
    ) {
        // Font sizes are proportional to the label height. At 240 px the title is 28.8 px and the
        // values are 20.4 px before each row shrinks its text to fit.
        val itemTitlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = height * 0.12f
            isFakeBoldText = true
        }
        val itemValuePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = height * 0.085f
        }
        val detail = model.deviceInfo
        // Falls back to DeviceInfoFormatter's best device title when the resolved value is blank.
        val productName = resolveSystemTextValue("", model).takeIf { it.isNotBlank() }
            ?: detail?.let { DeviceInfoFormatter.bestDeviceTitle(it) }.orEmpty().ifBlank { "" }
        val modelIdentifier = model.queryIdentifier.ifBlank { "" }
        val row2Text = resolveSystemTextValue("", model)
        val row1Text = resolveSystemTextValue("", model)

        // Layout for a 400×240 bitmap: margin 20, and the QR side is min(140, 180) = 140 at top
        // 50. The text column runs from 176 to 380, with 50.4 px rows starting at 19.2.
        val margin = (width * 0.05f).roundToInt()
        val qrSize = minOf((width * 0.35f).roundToInt(), (height * 0.75f).roundToInt())
        val qrLeft = margin
        val qrTop = ((height - qrSize) / 2f).roundToInt()
        // Encodes the serial, or the IMEI when the serial is blank. If both are blank no QR code
        // is drawn, but the text column keeps its position.
        val qrBitmap = generateQrBitmap(resolveSystemTextValue("SN/IMEI", model), qrSize)
        if (qrBitmap != null) {
            // The QR bitmap is at least 120 px wide, and drawBitmap stretches it into the qrSize
            // square.
            canvas.drawBitmap(qrBitmap, null, Rect(qrLeft, qrTop, qrLeft + qrSize, qrTop + qrSize), null)
        }

        val textLeft = qrLeft + qrSize + (width * 0.04f).roundToInt()
        val textRight = (width * 0.95f).roundToInt()
        val rowHeight = (height * 0.84f / 4f)
        val startTop = height * 0.08f

        drawTextBlock(canvas, productName, getRowRect(startTop, rowHeight, textLeft, textRight, 0), itemTitlePaint, maxLines = 1, autoFitSingleLine = true)
        drawTextBlock(canvas, "$row1Text", getRowRect(startTop, rowHeight, textLeft, textRight, 1), itemValuePaint, maxLines = 1, autoFitSingleLine = true)
        drawTextBlock(canvas, "$row2Text", getRowRect(startTop, rowHeight, textLeft, textRight, 2), itemValuePaint, maxLines = 1, autoFitSingleLine = true)
        drawTextBlock(canvas, "$modelIdentifier", getRowRect(startTop, rowHeight, textLeft, textRight, 3), itemValuePaint, maxLines = 1, autoFitSingleLine = true)
    }

    /**
     * Row n starts at startTop + n·rowHeight. For example, row 2 with the numbers above runs from
     * 120 to 170.4.
     */
    private fun getRowRect(startTop: Float, rowHeight: Float, left: Int, right: Int, row: Int): RectF {
        val top = startTop + rowHeight * row
        return RectF(left.toFloat(), top, right.toFloat(), top + rowHeight)
    }

    private fun renderElement(
        canvas: Canvas,
        element: JSONObject,
        scale: Float,
        offsetX: Float,
        offsetY: Float,
        model: RenderModel
    ) {
        // An element without a type, position or size is skipped without drawing anything.
        val type = element.optString("type").trim()
        if (type.isBlank()) return
        val position = element.optJSONObject("position") ?: return
        val size = element.optJSONObject("size") ?: return
        // Missing or non-numeric coordinates count as 0. Design units are scaled first and then
        // shifted by the centring offset.
        val left = (position.optString("").toFloatOrNull() ?: 0f) * scale + offsetX
        val top = (position.optString("").toFloatOrNull() ?: 0f) * scale + offsetY
        val width = (size.optString("").toFloatOrNull() ?: 0f) * scale
        val height = (size.optString("").toFloatOrNull() ?: 0f) * scale
        val rect = RectF(left, top, left + width, top + height)
        // Without a content object, text lookups get empty strings, so text elements show "-"
        // through drawTextBlock.
        val content = element.optJSONObject("content") ?: JSONObject()

        // Element types not listed here draw nothing. QR elements are encoded as a square whose
        // side is the larger rect side, then stretched into the rect.
        when (type) {
            "barcode" -> drawCodeBitmap(canvas, generateBarCodeBitmap(model.queryIdentifier, rect.width().roundToInt(), rect.height().roundToInt()), rect)
            "text" -> drawTextBlock(canvas, content.optString("text"), rect, buildTextPaint(content, scale))
            "imei_barcode" -> drawCodeBitmap(canvas, generateBarCodeBitmap(resolveSystemTextValue("IMEI", model), rect.width().roundToInt(), rect.height().roundToInt()), rect)
            "sn_barcode" -> drawCodeBitmap(canvas, generateBarCodeBitmap(resolveSystemTextValue("", model), rect.width().roundToInt(), rect.height().roundToInt()), rect)
            "qrcode" -> drawCodeBitmap(canvas, generateQrBitmap(resolveSystemTextValue("SN/IMEI", model), maxOf(rect.width(), rect.height()).roundToInt()), rect)
            "imei_qrcode" -> drawCodeBitmap(canvas, generateQrBitmap(resolveSystemTextValue("IMEI/SN", model), maxOf(rect.width(), rect.height()).roundToInt()), rect)
            "system_text" -> drawTextBlock(canvas, resolveSystemTextValue(content.optString("text"), model), rect, buildTextPaint(content, scale))
            "api_text" -> drawTextBlock(canvas, resolveApiText(content, model), rect, buildTextPaint(content, scale))
        }
    }

    /**
     * A missing font size defaults to 10 design units. After scaling the text is never smaller
     * than 10 px; for example, size 12 at scale 0.8 gives 9.6, which is raised to 10.
     */
    private fun buildTextPaint(content: JSONObject, scale: Float): TextPaint {
        val font = content.optJSONObject("font")
        val size = font?.optString("size")?.toFloatOrNull() ?: 10f
        return TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textSize = maxOf(10f, size * scale)
            isFakeBoldText = true
            isSubpixelText = true
            isLinearText = true
        }
    }

    /**
     * Strips HTML, replaces blank text with "-", can shrink a single line to fit, and wraps the
     * text with StaticLayout to the rect width. The block is clipped to the rect and centred
     * vertically. maxLines 0 means no line limit, and any overflow is hidden by the clip.
     */
    private fun drawTextBlock(
        canvas: Canvas,
        text: String,
        rect: RectF,
        paint: TextPaint,
        maxLines: Int = 0,
        autoFitSingleLine: Boolean = false
    ) {
        if (rect.width() <= 0f || rect.height() <= 0f) return
        val plainText = stripHtml(text).ifBlank { "-" }
        // Shrinking works on a copy because the built-in layout shares one value paint across
        // three rows, so one long row must not make the next rows smaller.
        val targetPaint = if (autoFitSingleLine) TextPaint(paint) else paint
        if (autoFitSingleLine && maxLines == 1) {
            val availableWidth = rect.width()
            // Shrinks the text in 0.5 px steps, down to no less than 35% of the starting size;
            // 20.4 px can go down to about 7.1 px. Text that is still too wide is cut off by the
            // clip.
            val minTextSize = targetPaint.textSize * 0.35f
            while (targetPaint.textSize > minTextSize && targetPaint.measureText(plainText) > availableWidth) {
                targetPaint.textSize -= 0.5f
            }
        }
        // Rect widths under 0.5 px would round to 0, which StaticLayout does not accept as a
        // width.
        val safeWidth = rect.width().roundToInt().coerceAtLeast(1)
        val builder = StaticLayout.Builder
            .obtain(plainText, 0, plainText.length, targetPaint, safeWidth)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(false)
        if (maxLines > 0) {
            builder.setMaxLines(maxLines)
        }
        val layout = builder.build()
        val saveCount = canvas.save()
        canvas.clipRect(rect)
        val textHeight = layout.height.toFloat()
        // Text shorter than the rect is centred; text taller than the rect starts at the top, and
        // its lower lines are clipped.
        val top = rect.top + maxOf(0f, (rect.height() - textHeight) / 2f)
        canvas.translate(rect.left, top)
        layout.draw(canvas)
        // Undoes the clip and the translation so that later elements draw in canvas coordinates.
        canvas.restoreToCount(saveCount)
    }

    private fun drawCodeBitmap(canvas: Canvas, bitmap: Bitmap?, rect: RectF) {
        if (bitmap == null || rect.width() <= 0f || rect.height() <= 0f) return
        // Rounds the edges to whole pixels and stretches the code bitmap to fill the rect, so a
        // code's shape follows the rect's shape.
        canvas.drawBitmap(bitmap, null, Rect(rect.left.roundToInt(), rect.top.roundToInt(), rect.right.roundToInt(), rect.bottom.roundToInt()), null)
    }

    /**
     * Uses error correction H and no quiet zone, with a side of at least 120 px. Blank input, or
     * any exception from encoding, gives null, and callers then skip the drawing.
     */
    private fun generateQrBitmap(value: String, size: Int): Bitmap? {
        val clean = value.trim()
        if (clean.isBlank()) return null
        return runCatching {
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
                EncodeHintType.MARGIN to 0
            )
            val matrix = MultiFormatWriter().encode(
                clean,
                BarcodeFormat.QR_CODE,
                maxOf(size, 120),
                maxOf(size, 120),
                hints
            )
            toBitmap(matrix)
        }.getOrNull()
    }

    /**
     * Encodes CODE_128 at no less than 180×56 px. Blank input, or any exception from the encoder,
     * gives null.
     */
    private fun generateBarCodeBitmap(value: String, width: Int, height: Int): Bitmap? {
        val clean = value.trim()
        if (clean.isBlank()) return null
        return runCatching {
            val matrix = MultiFormatWriter().encode(
                clean,
                BarcodeFormat.CODE_128,
                maxOf(width, 180),
                maxOf(height, 56)
            )
            toBitmap(matrix)
        }.getOrNull()
    }

    /**
     * Accepts either an array or an object with keys. Object entries are sorted by numeric key,
     * and non-numeric keys sort last in iteration order, so "10", "2", "a" are drawn in the order
     * 2, 10, a. Entries that are not objects are dropped.
     */
    private fun parseElements(raw: Any?): List<JSONObject> {
        return when (raw) {
            is JSONArray -> buildList {
                for (index in 0 until raw.length()) {
                    raw.optJSONObject(index)?.let(::add)
                }
            }
            is JSONObject -> raw.keys().asSequence()
                .sortedBy { key -> key.toIntOrNull() ?: Int.MAX_VALUE }
                .mapNotNull { key -> raw.optJSONObject(key) }
                .toList()
            else -> emptyList()
        }
    }

    /**
     * The remark's first entry picks the first query result whose service identifier matches, or
     * whose serviceId equals soft_service_id. The text is either the whole result as plain text or
     * the segment after the keyword; if nothing matches, the keyword itself is printed.
     */
    private fun resolveApiText(content: JSONObject, model: RenderModel): String {
        val keyword = content.optString("text").trim()
        val remarkObj = content.optJSONArray("remark")?.optJSONObject(0)
        val sourceText = if (remarkObj != null) {
            val serviceIdentifier = remarkObj.optString("service_identifier").trim()
            val softServiceId = remarkObj.optString("soft_service_id").trim().toIntOrNull()
            val matchedResult = model.queryResults.firstOrNull {
                (it.serviceIdentifier == serviceIdentifier) ||
                    (softServiceId != null && it.serviceId == softServiceId)
            }
            if (matchedResult != null) {
                if (keyword.contains("")) {
                    QueryResultHtmlFormatter.toPlainText(matchedResult, false).trim()
                } else {
                    // The appended newline gives the last line of the raw result a terminator for
                    // the end markers.
                    val safeText = safeSubString(
                        matchedResult.rawResult + "\n",
                        listOf("$keyword:", "$keyword", "$keyword :", "$keyword"),
                        listOf("", "\n", ";", " ", "</div>", "<")
                    )
                    safeText.ifBlank { keyword }
                }
            } else {
                keyword
            }
        } else {
            keyword
        }
        // If the extracted text is blank after stripping, the keyword is used instead, and "-" if
        // the keyword is blank too.
        return stripHtml(sourceText).trim().ifBlank { keyword.ifBlank { "-" } }
    }

    /**
     * A blank key returns an empty string before any text is built. Otherwise the joined results
     * together with the lock text are built again on every call. The serial and IMEI keys are
     * handled in the final branch.
     */
    internal fun resolveSystemTextValue(systemTextKey: String, model: RenderModel): String {
        if (systemTextKey.isBlank()) return ""
        val allText = buildPrintableRawResultWithLock(model.queryResults, model.lockInfo)
        val detail = model.deviceInfo
        return when (systemTextKey) {
            "" -> {
                // The device counts as a serial-line service machine only when rawInfo has
                // "serial.Mode" equal to "serial_line".
                val isServiceMachine = detail?.rawInfo?.get("serial.Mode") == "serial_line"
                val deviceName = DeviceInfoFormatter.resolveBestDeviceName(
                    detail,
                    model.queryIdentifier,
                    model.queryResults,
                    model.baseInfoResult,
                    isSerialMode = isServiceMachine
                )
                // In serial-line mode the device name is extended with storage, colour and region.
                // Each of these comes from the first usable value among the structured details,
                // the serial base info fields and text cut out of allText.
                if (isServiceMachine) {
                    val structuredDetails = detail?.let { DeviceInfoFormatter.buildStructuredDetails(it) }
                    val detailCapacity = safeSubString(allText, listOf("", "", "", "", "", ""), listOf("", "\n", ";", " ", "</div>", "<"))
                    val storage = DeviceInfoFormatter.beautifyStorage(
                        firstMeaningful(
                            structuredDetails?.get(""),
                            model.serialBaseInfo?.raw?.get("extend.TotalDiskCapacity"),
                            model.serialBaseInfo?.raw?.get("storage_capacity"),
                            detailCapacity
                        )
                    ).orEmpty()
                    val detailColor = safeSubString(allText, listOf("", "", "", "", "", "", "", ""), listOf("", "\n", ";", " ", "</div>", "<"))
                    val color = firstMeaningful(
                        structuredDetails?.get(""),
                        model.serialBaseInfo?.raw?.get("extend.DeviceEnclosureColor"),
                        model.serialBaseInfo?.raw?.get("device_color"),
                        detailColor
                    )
                    val detailRegion = safeSubString(allText, listOf("", "", "", "", "", ""), listOf("", "\n", ";", " ", "</div>", "<"))
                    val region = firstMeaningful(
                        structuredDetails?.get("")?.takeIf { it != "" },
                        model.serialBaseInfo?.regionInfo,
                        detailRegion
                    )
                    val assembled = DeviceInfoFormatter.assembleDeviceModelLine(
                        deviceName,
                        storage,
                        color,
                        region,
                        detail?.productType
                    )
                    assembled.ifBlank { deviceName }.ifBlank { "" }
                } else {
                    deviceName.ifBlank { "" }
                }

            }
            "" -> safeSubString(allText, listOf("", ""), listOf("", "\n", ";", " ", "</div>", "<")).ifBlank { "" }
            "" -> {
                // A value read directly from the lock lines wins over text cut out of the results.
                val lockValue = resolveDirectLockValue(model.lockInfo, "", listOf("", "", ""))
                if (lockValue.isNotBlank()) {
                    return lockValue
                }
                safeSubString(allText, listOf("", "", "", "", "", "", "", ""), listOf("", "\n", ";", " ", "</div>", "<")).ifBlank { "" }
            }
            "" -> {
                val localSoftwareVersion = model.softwareVersion
                // An explicit softwareVersion in the model is returned as it is, without
                // cleanVersionForLabel.
                if (!localSoftwareVersion.isNullOrBlank()) {
                    return localSoftwareVersion
                }
                var version = safeSubString(allText, listOf("", "", "", ""), listOf("", "\n", ";", " ", "</div>", "<"))
                val formatVersion = DeviceInfoFormatter.buildLocalSoftwareVersion(detail)
                // If the cut-out version is blank or unknown-like, the version built from the
                // device details is used instead.
                if (version.isBlank() || isUnknownLike(version)) {
                    version = formatVersion.ifBlank { "" }
                }
                cleanVersionForLabel(version)
            }
            else -> {
                // Both serial and IMEI are resolved before the key is checked, even when only one
                // of them is needed.
                val serial = resolveSerial(model)
                val imei = resolveImei(model)
                val isServiceMachine = detail?.rawInfo?.get("serial.Mode") == "serial_line"
                when (systemTextKey) {
                    "序列号" -> serial
                    "IMEI" -> if (isServiceMachine) {
                        imei.ifBlank { serial }
                    } else {
                        imei
                    }
                    "SN/IMEI" -> serial.ifBlank { imei }
                    "IMEI/SN" -> imei.ifBlank { serial }
                    else -> ""
                }
            }
        }
    }

    /**
     * Changes only text that contains "iboot", ignoring case. The text is split into parts, and a
     * part is dropped if it contains "iboot", is the word "for", or starts with an integer of 100
     * or more. The remaining parts are joined with single spaces.
     */
    internal fun cleanVersionForLabel(version: String): String {
        var sourceText = version.trim()
        if (sourceText.isBlank()) return ""

        if (sourceText.contains("iboot", ignoreCase = true)) {
            val separators = Regex("")
            val parts = sourceText.split(separators).map { it.trim() }.filter { it.isNotEmpty() }

            sourceText = parts.filter { !it.contains("iboot", ignoreCase = true) && !it.equals("for", ignoreCase = true) }
                .filter {
                    val firstToken = it.split(*charArrayOf()).firstOrNull()
                    val numericPrefix = firstToken?.toIntOrNull()
                    !(numericPrefix != null && numericPrefix >= 100)
                }.joinToString(" ")
        }

        return sourceText
    }

    private fun resolveSerial(model: RenderModel): String {
        val serialFromResult = safeSubString(buildPrintableRawResult(model.queryResults), listOf("", "", "", "", "", "", "", ""), listOf("", "\n", ";", " ", "</div>", "<"))
        // The identifier counts as a serial only with 9–14 characters after trimming. A
        // 15-character IMEI is therefore never taken as a serial.
        val serialFromIdentifier = model.queryIdentifier.trim().takeIf { it.length in 9..14 }
        // The order is: text cut out of the results, then the identifier, then the device's serial
        // fields.
        return firstMeaningful(
            serialFromResult,
            serialFromIdentifier,
            model.deviceInfo?.serialNumber,
            model.deviceInfo?.rawInfo?.get("base.SerialNumber"),
            model.deviceInfo?.rawInfo?.get("mobilegestalt.SerialNumber")
        )
    }

    private fun resolveImei(model: RenderModel): String {
        // Matches the "IMEI" label with either an ASCII colon or a full-width colon.
        val imeiFromResult = safeSubString(buildPrintableRawResult(model.queryResults), listOf("IMEI:", "IMEI："), listOf("", "\n", ";", " ", "</div>", "<"))
        val imeiFromIdentifier = model.queryIdentifier.trim().takeIf { it.length == 15 }
        // Unlike the serial, device-reported IMEI fields come first here, and the text cut out of
        // the results and the 15-character identifier are used only after them.
        return firstMeaningful(
            IosCellularIdentityFields.primaryImei(model.deviceInfo?.rawInfo.orEmpty(), model.deviceInfo?.imei.orEmpty()),
            model.deviceInfo?.imei,
            model.deviceInfo?.rawInfo?.get("base.InternationalMobileEquipmentIdentity"),
            model.deviceInfo?.rawInfo?.get("mobilegestalt.InternationalMobileEquipmentIdentity"),
            imeiFromResult,
            imeiFromIdentifier
        )
    }

    /**
     * Ends each result with a newline so that one result's last value cannot run into the next
     * result. Lock text is left out, so the serial and IMEI lookups search only the query results.
     */
    private fun buildPrintableRawResult(results: List<UltraQueryQueryResult>): String {
        return normalizePrintResultText(
            results.joinToString(separator = "") {
                "${it.rawResult}\n"
            }
        )
    }

    private fun buildPrintableRawResultWithLock(
        results: List<UltraQueryQueryResult>,
        lockInfo: UltraDeviceLockInfo?
    ): String {
        // Lock text follows all results after an empty line, so the lookups in
        // resolveSystemTextValue can also find lock fields.
        return normalizePrintResultText(
            buildString {
                results.forEach { result ->
                    append(result.rawResult).append("\n")
                }
                lockInfo?.toRawResultText()?.takeIf { it.isNotBlank() }?.let { lockText ->
                    append("\n").append(lockText)
                }
            }
        )
    }

    /**
     * Returns the normalized form of the first candidate that stays non-blank after
     * normalizeMeaningful. Nulls are skipped, and if every candidate is null or unknown-like the
     * result is an empty string.
     */
    private fun firstMeaningful(vararg values: String?): String {
        return values
            .firstOrNull { normalizeMeaningful(it).isNotBlank() }
            ?.let(::normalizeMeaningful)
            .orEmpty()
    }

    private fun normalizeMeaningful(value: String?): String {
        // Non-breaking spaces are turned into plain spaces so that trim removes them.
        val cleaned = stripHtml(value.orEmpty()).replace('\u00A0', ' ').trim()
        return if (isUnknownLike(cleaned) || cleaned == "") "" else cleaned
    }

    private fun stripHtml(value: String): String {
        // If the platform HTML parser throws, tags are removed with a regex instead.
        val plain = runCatching { Html.fromHtml(value, Html.FROM_HTML_MODE_COMPACT).toString() }
            .getOrElse { value.replace(Regex(""), "").replace("", " ") }
        return plain.replace(Regex(""), " ").trim()
    }

    /**
     * Closing div tags, in any case, become newlines so that the line-based end markers can stop a
     * value there, and carriage returns are dropped.
     */
    private fun normalizeResultTextPreserveLines(value: String): String {
        return value
            .replace(Regex(""), "")
            .replace(Regex("", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("</div>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex(""), "")
            .replace("", " ", ignoreCase = true)
            .replace("\r", "")
            .trim()
    }

    private fun normalizePrintResultText(value: String): String {
        var result = normalizeResultTextPreserveLines(value)
        // A blank keyword would match between every two characters and double the text.
        RESULT_KEYWORDS.filter { it.isNotBlank() }.forEach { keyword ->
            result = result
                .replace(Regex("$keyword:"), "\n$keyword:")
                .replace(Regex("$keyword"), "\n$keyword")
        }
        return result.trim()
    }

    private fun isUnknownLike(value: String): Boolean {
        // Lowercases with Locale.ROOT so the checks do not depend on the device language. Any
        // value containing "unknown", such as "Unknown Carrier", counts as unknown, as do the
        // exact values "--", "-", "null" and "none".
        val normalized = value.trim().lowercase(Locale.ROOT)
        return normalized.isBlank() ||
            normalized.contains("") ||
            normalized.contains("unknown") ||
            normalized.contains("") ||
            normalized.contains("") ||
            normalized == "--" ||
            normalized == "-" ||
            normalized == "null" ||
            normalized == "none"
    }

    private fun resolveDirectLockValue(
        lockInfo: UltraDeviceLockInfo?,
        primaryKey: String,
        extraKeys: List<String> = emptyList()
    ): String {
        // Lines are scanned in order, and for each line every key and separator is tried, so an
        // earlier line wins over an earlier key. Values that are blank or unknown-like after
        // stripping are skipped, and the scan goes on.
        if (lockInfo == null) return ""
        val keys = listOf(primaryKey) + extraKeys
        lockInfo.lockResultList.forEach { line ->
            val normalized = line.trim()
            keys.forEach { key ->
                listOf(":", "").forEach { sep ->
                    val prefix = "$key$sep"
                    if (normalized.startsWith(prefix)) {
                        val value = normalized.substring(prefix.length).trim()
                        val cleaned = stripHtml(value).trim()
                        if (cleaned.isNotBlank() && !isUnknownLike(cleaned)) {
                            return cleaned
                        }
                    }
                }
            }
        }

        // If no line matches, some primary keys fall back to the lockSimLock or lockCarrier field,
        // checked with the same tests.
        val fallbackValue = when (primaryKey) {
            "" -> stripHtml(lockInfo.lockSimLock).trim()
            "" -> stripHtml(lockInfo.lockCarrier).trim()
            else -> ""
        }
        return fallbackValue.takeIf { it.isNotBlank() && !isUnknownLike(it) }.orEmpty()
    }

    /**
     * Cuts the text after the first start word that occurs, taken in list order rather than by
     * position in the text, and trims the leading whitespace. It then cuts before the first end
     * word that occurs, again in list order. For example, "Serial: ABC\nColor: Red" with start
     * "Serial:" and end "\n" gives "ABC". No start match gives an empty string; no end match keeps
     * the rest of the text.
     */
    private fun safeSubString(sourceText: String, startList: List<String>, endList: List<String>): String {
        if (sourceText.isBlank()) return ""
        var s = sourceText
        var hasStart = false
        for (startWord in startList) {
            val index = s.indexOf(startWord)
            if (index >= 0 && !hasStart) {
                hasStart = true
                s = s.substring(index + startWord.length)
            }
        }
        if (!hasStart) return ""
        s = s.trimStart()
        var hasEnd = false
        for (endWord in endList) {
            val index = s.indexOf(endWord)
            if (index >= 0 && !hasEnd) {
                hasEnd = true
                s = s.substring(0, index)
            }
        }
        return stripHtml(s)
    }

    /**
     * Rounds up to the next multiple of 8, so 243 becomes 248 and 240 stays 240.
     */
    private fun alignWidthTo8(width: Int): Int {
        val remainder = width % 8
        return if (remainder == 0) width else width + (8 - remainder)
    }

    private fun resolveBitmapSizePx(template: UltraQueryTemplate, scaleMultiplier: Int): Pair<Int, Int> {
        val (widthPx, heightPx) = resolvePrintBitmapSizePx(template)
        // The height is multiplied but not aligned. Multiplying an already aligned width by a
        // whole number keeps it aligned.
        return alignWidthTo8(widthPx * maxOf(scaleMultiplier, 1)) to (heightPx * maxOf(scaleMultiplier, 1))
    }

    private fun resolvePrintBitmapSizePx(template: UltraQueryTemplate): Pair<Int, Int> {
        val (widthMm, heightMm) = resolveTemplateSizeMm(template)
        // Labels smaller than 30×15 mm are printed at that minimum, so a selected 20×10 becomes
        // 240×120 dots.
        val safeWidthMm = maxOf(widthMm, 30)
        val safeHeightMm = maxOf(heightMm, 15)
        return alignWidthTo8(safeWidthMm * DOTS_PER_MM) to (safeHeightMm * DOTS_PER_MM)
    }

    /**
     * 获取模板实际尺寸（mm）。优先使用选中的尺寸，再按模板画布尺寸推断。
     */
    fun resolveTemplateSizeMm(template: UltraQueryTemplate): Pair<Int, Int> {
        // The selected size wins. Next comes the canvas size, matched to the nearest known label.
        // The default is 50×30, which is reached only when no canvas size can be found.
        parseTemplateSizeMm(template.selectedSize)?.let { return it }

        resolveTemplateCanvasPx(template)?.let { (canvasWidthPx, canvasHeightPx) ->
            inferTemplateSizeMm(canvasWidthPx, canvasHeightPx)?.let { return it }
        }

        return 50 to 30
    }

    private fun parseTemplateSizeMm(rawSize: String): Pair<Int, Int>? {
        val parts = rawSize.trim().lowercase(Locale.ROOT).split(*charArrayOf())
        val width = parts.getOrNull(0)?.trim()?.toIntOrNull()
        val height = parts.getOrNull(1)?.trim()?.toIntOrNull()
        // Two positive integers are required; further parts are ignored, and anything else gives
        // null so that the caller moves on to the next source.
        return if (width != null && height != null && width > 0 && height > 0) width to height else null
    }

    private fun resolveTemplateCanvasPx(template: UltraQueryTemplate): Pair<Int, Int>? {
        // Both template columns must be positive to be used. If only one of them is set, both
        // sides are read from the JSON canvas.
        val columnWidth = template.canvasWidth.takeIf { it > 0 }
        val columnHeight = template.canvasHeight.takeIf { it > 0 }
        if (columnWidth != null && columnHeight != null) {
            return columnWidth to columnHeight
        }

        if (template.templateJson.isBlank()) {
            return null
        }

        return runCatching {
            // A missing canvas object returns null from the whole function. Width and height
            // strings are parsed as decimals and truncated, so "400.9" becomes 400.
            val canvas = JSONObject(template.templateJson).optJSONObject("canvas") ?: return null
            val widthPx = canvas.optString("width").toDoubleOrNull()?.toInt()
            val heightPx = canvas.optString("height").toDoubleOrNull()?.toInt()
            if (widthPx != null && heightPx != null && widthPx > 0 && heightPx > 0) {
                widthPx to heightPx
            } else {
                null
            }
        }.getOrNull()
    }

    private fun inferTemplateSizeMm(canvasWidthPx: Int, canvasHeightPx: Int): Pair<Int, Int>? {
        if (canvasWidthPx <= 0 || canvasHeightPx <= 0) return null
        // Compares the longer side with the shorter one so that orientation does not matter. For
        // example, 600×300 gives 2.0, which matches 30×15, and 320×400 gives 1.25, which matches
        // 50×40. On a tie the first listed size wins.
        val actualAspect = maxOf(canvasWidthPx, canvasHeightPx).toFloat() / minOf(canvasWidthPx, canvasHeightPx).toFloat()
        return KNOWN_LABEL_SIZES_MM.minByOrNull { (widthMm, heightMm) ->
            val knownAspect = widthMm.toFloat() / heightMm.toFloat()
            abs(knownAspect - actualAspect)
        }
    }

    private fun toBitmap(matrix: BitMatrix): Bitmap {
        val width = matrix.width
        val height = matrix.height
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            val offset = y * width
            for (x in 0 until width) {
                // Set matrix bits become black pixels and all other bits white, filled row by row
                // into the pixel array.
                pixels[offset + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
