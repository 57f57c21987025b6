/*
 * Accumulates serial-stream text chunks in a rolling buffer and uses regexes to pull out an iBoot
 * version, board model, optional serial number and CPFM, returning one SerialDetectedDevice per
 * newly seen identity. Sessions number the detection runs. A new session starts on the first
 * chunk, on a fresh iBoot header, or after more than 1.5 s of silence following a report. After a
 * report the buffer is cleared and its signature remembered, so repeated text is not reported
 * twice. A device without a serial is reported only once at least one second has passed since a
 * USB serial keyword appeared.
 */
package com.obmelix.android

import java.util.Locale

class SerialLineStreamParser(
    private val recycleCpfmValues: Set<String> = setOf("00", "01"),
) {
    /**
     * 0 means no session yet, so the first onChunk call starts session 1.
     */
    private var sessionId = 0
    private var buffer = ""
    /**
     * This is the time of the previous chunk. It is checked against NEW_STREAM_GAP_MS only after a
     * report has set identifierReady.
     */
    private var lastDataAt = 0L
    /**
     * This is the signature of the last report in this session. Clearing it per session lets the
     * same device be reported again in a new session.
     */
    private var lastReportedIdentifierSignature = ""
    /**
     * This is when USB_SERIAL_NUMBER was first seen, or 0 if it has not been seen; it gates
     * reports of devices without a serial.
     */
    private var usbSerialKeywordSeenAt = 0L
    /**
     * Set by a report, this enables the silence check that opens a new session.
     */
    private var identifierReady = false
    /**
     * Stops a header already at buffer start from restarting the session on every chunk.
     */
    private var ibootHeaderDetectedInCurrentSession = false

    /**
     * Returns to the never-started state, so the next onChunk begins numbering again at session 1.
     */
    fun reset() {
        sessionId = 0
        buffer = ""
        lastDataAt = 0L
        lastReportedIdentifierSignature = ""
        usbSerialKeywordSeenAt = 0L
        identifierReady = false
        ibootHeaderDetectedInCurrentSession = false
    }

    /**
     * Clears per-session detection state but leaves lastDataAt; reason is not read here.
     * seededBuffer carries the text from a detected header into the new session.
     */
    fun startSession(reason: String = "manual_reset", seededBuffer: String = ""): Int {
        sessionId++
        lastReportedIdentifierSignature = ""
        usbSerialKeywordSeenAt = 0L
        identifierReady = false
        ibootHeaderDetectedInCurrentSession = false
        buffer = seededBuffer
        return sessionId
    }

    fun currentSessionId(): Int = sessionId

    /**
     * Returns a device only when a new identity completes in this chunk, else null; every timing
     * rule uses nowMs.
     */
    fun onChunk(chunkText: String, nowMs: Long = System.currentTimeMillis()): SerialDetectedDevice? {
        if (sessionId == 0) {
            startSession("first_chunk")
        }
        // Example: a report at 10 000 ms and the next chunk at 11 600 ms give a gap of 1 600 > 1
        // 500, so a new session starts.
        if (identifierReady && nowMs - lastDataAt > NEW_STREAM_GAP_MS) {
            startSession("stream_gap_after_identifier")
        }
        lastDataAt = nowMs
        buffer += chunkText
        // Past 20 000 chars only the last 12 000 are kept, so early lines such as SRNM can drop
        // out of a long stream.
        if (buffer.length > MAX_BUFFER_LENGTH) {
            buffer = buffer.takeLast(TRIMMED_BUFFER_LENGTH)
        }

        // The last header is used, so the newest boot output wins.
        val headerMatch = IBOOT_HEADER_REGEX.findAll(buffer).lastOrNull()
        if (headerMatch != null) {
            val headerStart = headerMatch.range.first
            // A header at index 0 in a session it already opened is left alone. Otherwise the text
            // before the header is dropped and a session seeded from the header begins; a header
            // at index 300 drops 300 chars.
            if (headerStart > 0 || !ibootHeaderDetectedInCurrentSession) {
                buffer = buffer.substring(headerStart)
                if (!ibootHeaderDetectedInCurrentSession || headerStart > 0) {
                    startSession(reason = "iboot_header_detected", seededBuffer = buffer)
                    // Set after startSession, because startSession clears it.
                    ibootHeaderDetectedInCurrentSession = true
                }
            }
        }

        val serialNumber = extractSerialNumber(buffer)
        val iBootVersion = extractIBootVersion(buffer)
        val iBootModel = extractIBootModel(buffer)
        val cpfm = extractCpfm(buffer)
        val hasSerialNumber = serialNumber.isNotBlank()
        // Version and model are required. The serial and CPFM may be missing, and an empty CPFM
        // still forms part of the signature.
        val hasAllIdentifiers = iBootVersion.isNotBlank() && iBootModel.isNotBlank()
        val serialDisplay = if (hasSerialNumber) serialNumber else SerialDetectedDevice.NO_SERIAL_PLACEHOLDER
        // Same layout as requestKey; extractCpfm already uppercases, so the CPFM matches the
        // reported value.
        val currentSignature = if (hasAllIdentifiers) {
            listOf(serialDisplay, iBootVersion, iBootModel, cpfm).joinToString("|")
        } else {
            ""
        }
        // Only the first sighting is kept; later chunks do not move it.
        if (usbSerialKeywordSeenAt == 0L && USB_SERIAL_NUMBER_REGEX.containsMatchIn(buffer)) {
            usbSerialKeywordSeenAt = nowMs
        }
        // Once a serial is found, the no-serial wait no longer applies.
        if (hasSerialNumber) {
            usbSerialKeywordSeenAt = 0L
        }

        return when {
            // Clearing the buffer makes the next identity parse from fresh text only.
            hasSerialNumber && hasAllIdentifiers && currentSignature != lastReportedIdentifierSignature -> {
                lastReportedIdentifierSignature = currentSignature
                val rawText = buffer
                buffer = ""
                ibootHeaderDetectedInCurrentSession = false
                identifierReady = true
                buildDetectedDevice(
                    serialNumber = serialNumber,
                    hasSerialNumber = true,
                    iBootVersion = iBootVersion,
                    iBootModel = iBootModel,
                    cpfm = cpfm,
                    rawText = rawText,
                )
            }

            !hasSerialNumber && hasAllIdentifiers && currentSignature != lastReportedIdentifierSignature -> {
                // Without a serial, report only once the USB serial keyword has been seen long enough ago
                val firstSeenAt = usbSerialKeywordSeenAt
                if (firstSeenAt == 0L) {
                    null
                } else if (nowMs - firstSeenAt < NO_SERIAL_CONFIRM_AFTER_USB_SERIAL_MS) {
                    null
                } else {
                    lastReportedIdentifierSignature = currentSignature
                    val rawText = buffer
                    buffer = ""
                    usbSerialKeywordSeenAt = 0L
                    ibootHeaderDetectedInCurrentSession = false
                    identifierReady = true
                    buildDetectedDevice(
                        serialNumber = "",
                        hasSerialNumber = false,
                        iBootVersion = iBootVersion,
                        iBootModel = iBootModel,
                        cpfm = cpfm,
                        rawText = rawText,
                    )
                }
            }

            else -> null
        }
    }

    private fun buildDetectedDevice(
        serialNumber: String,
        hasSerialNumber: Boolean,
        iBootVersion: String,
        iBootModel: String,
        cpfm: String,
        rawText: String,
    ): SerialDetectedDevice {
        // Uppercased so the letters match recycleCpfmValues regardless of case.
        val normalizedCpfm = cpfm.uppercase(Locale.US)
        val recycleDevice = normalizedCpfm in recycleCpfmValues
        return SerialDetectedDevice(
            sessionId = sessionId,
            serialNumber = serialNumber,
            hasSerialNumber = hasSerialNumber,
            iBootVersion = iBootVersion,
            iBootModel = iBootModel,
            cpfm = normalizedCpfm,
            isRecycleDevice = recycleDevice,
            recycleNotice = if (recycleDevice) SerialDetectedDevice.RECYCLE_NOTICE else "",
            rawText = rawText,
        )
    }

    /**
     * Takes the text inside the first SRNM:[...]; empty brackets yield a blank serial, treated as
     * missing.
     */
    private fun extractSerialNumber(text: String): String {
        return SRNM_REGEX.find(text)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            .orEmpty()
    }

    /**
     * Cuts the BUILD_TAG line at 'UUID', then removes '::' and all spaces; 'ab :: cd UUID ef'
     * becomes 'abcd'.
     */
    private fun extractIBootVersion(text: String): String {
        val buildTag = BUILD_TAG_REGEX.find(text)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            .orEmpty()
        if (buildTag.isBlank()) return ""
        return buildTag.substringBefore("UUID")
            .trim()
            .replace("::", "")
            .replace(" ", "")
    }

    /**
     * Prefers the parenthesized part of a 'Local boot, Board ... (X)/Rev' line, else the text
     * after 'iBoot for' up to the next comma.
     */
    private fun extractIBootModel(text: String): String {
        val boardModel = BOARD_MODEL_REGEX.find(text)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            .orEmpty()
        if (boardModel.isNotBlank()) return boardModel
        return IBOOT_MODEL_REGEX.find(text)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            .orEmpty()
    }

    /**
     * Keeps hex digits only and pads to two, so 'a' becomes '0A' and '1f' becomes '1F'.
     */
    private fun extractCpfm(text: String): String {
        val rawCpfm = CPFM_REGEX.find(text)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            .orEmpty()
        if (rawCpfm.isBlank()) return ""
        val normalized = rawCpfm.uppercase(Locale.US)
            .replace(Regex("[^0-9A-F]"), "")
        return when {
            normalized.length >= 2 -> normalized.take(2)
            normalized.length == 1 -> "0$normalized"
            else -> ""
        }
    }

    companion object {
        /**
         * Trimming goes well below this cap, so a trim is not needed on every following chunk.
         */
        private const val MAX_BUFFER_LENGTH = 20_000
        private const val TRIMMED_BUFFER_LENGTH = 12_000
        private const val NEW_STREAM_GAP_MS = 1_500L
        private const val NO_SERIAL_CONFIRM_AFTER_USB_SERIAL_MS = 1_000L

        private val IBOOT_HEADER_REGEX = Regex("""Microkernel\s+iBoot""", RegexOption.IGNORE_CASE)
        private val SRNM_REGEX = Regex("""SRNM:\[([^\]]*)\]""", RegexOption.IGNORE_CASE)
        private val BUILD_TAG_REGEX = Regex("""BUILD_TAG:\s*([^\r\n]+)""", RegexOption.IGNORE_CASE)
        private val BOARD_MODEL_REGEX = Regex("""Local boot, Board[^\r\n]*\(([^)]+)\)/Rev""", RegexOption.IGNORE_CASE)
        private val IBOOT_MODEL_REGEX = Regex("""iBoot for\s+([^,]+),""", RegexOption.IGNORE_CASE)
        /**
         * CPFM must be its own token. Without MULTILINE, ^ and $ match only at the buffer's ends,
         * so elsewhere whitespace must surround it.
         */
        private val CPFM_REGEX = Regex("""(?:^|\s)CPFM[:=]\s*([0-9A-Fa-f]{1,2})(?=\s|$)""", RegexOption.IGNORE_CASE)
        private val USB_SERIAL_NUMBER_REGEX = Regex("""USB_SERIAL_NUMBER\s*:""", RegexOption.IGNORE_CASE)
    }
}
