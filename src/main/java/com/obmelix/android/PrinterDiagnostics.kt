/*
 * Writes timestamped, level-tagged lines to one log file per process, created under the app's
 * files directory and named by its start time, and returns that file's text behind a header for
 * copying. initialize must run first, because until then append and its level shortcuts drop every
 * message. initialize and the write in append lock the same object monitor, so lines from
 * different threads do not interleave.
 */
package com.obmelix.android

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object PrinterDiagnostics {
    @Volatile
    private var initialized = false

    @Volatile
    private var logFile: File? = null

    private val timestampFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
    private val fileStampFormat = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault())

    @Synchronized
    fun initialize(context: Context) {
        // Later calls keep the first file, so the whole process writes to a single log.
        if (initialized) return

        val logsDir = File(context.filesDir, "logs")
        logsDir.mkdirs()
        logFile = File(logsDir, "printer-session-${fileStampFormat.format(Date())}.log")
        initialized = true
        append("INFO", "PrinterDiagnostics initialized: ${logFile?.absolutePath.orEmpty()}")
    }

    fun append(level: String, message: String) {
        // This check runs before the lock is taken, so early messages are discarded without
        // blocking.
        if (!initialized) return

        synchronized(this) {
            // The shared formatter is not thread-safe, so it is used under the lock.
            val line = "[${timestampFormat.format(Date())}][$level] $message\n"
            // A failed write is swallowed, so logging never throws back into the caller.
            runCatching {
                logFile?.appendText(line)
            }
        }
    }

    fun info(message: String) = append("INFO", message)

    fun debug(message: String) = append("DEBUG", message)

    fun warn(message: String) = append("WARN", message)

    fun error(message: String) = append("ERROR", message)

    fun copyableText(): String {
        val file = logFile
        return buildString {
            append("=== ObmeLix Printer 日志 ===\n")
            append("时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}\n")
            append("LogFile: ${file?.absolutePath.orEmpty()}\n")
            append("===========================\n")
            // A missing or unreadable file leaves only the header in the result.
            append(runCatching { file?.readText().orEmpty() }.getOrDefault(""))
        }
    }

    fun logFilePath(): String = logFile?.absolutePath.orEmpty()
}
