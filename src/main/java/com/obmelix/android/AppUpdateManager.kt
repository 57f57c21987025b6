/*
 * Checks a remote JSON manifest for a build with a higher version code and, if the user accepts,
 * downloads that APK into the app cache and hands it to the system package installer. Control runs
 * from maybeCheckOnLaunch or checkManually into check, which fetches and parses the manifest on
 * the IO dispatcher. It then shows the update dialog on the main thread, and from there
 * downloadAndInstall gates on install permission, streams and verifies the file, and calls
 * installApk. The only state kept between calls is prefs.lastUpdateCheckAtMs, which throttles
 * automatic checks.
 */
package com.obmelix.android

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AppUpdateManager {
    private const val UPDATE_MANIFEST_URL = BuildConfig.UPDATE_MANIFEST_URL
    /**
     * Twelve hours, or 43,200,000 ms: a launch check is skipped if the last recorded attempt is
     * newer than this.
     */
    private const val AUTO_CHECK_INTERVAL_MS = 12 * 60 * 60 * 1000L
    private const val CONNECT_TIMEOUT_MS = 8000
    private const val READ_TIMEOUT_MS = 15000

    fun maybeCheckOnLaunch(activity: AppCompatActivity, prefs: AppPrefs) {
        // A blank manifest URL turns off automatic checks only; checkManually does not test it.
        if (UPDATE_MANIFEST_URL.isBlank()) return

        val now = System.currentTimeMillis()
        if (now - prefs.lastUpdateCheckAtMs < AUTO_CHECK_INTERVAL_MS) return

        // The time is stored before fetching, so a failed check still delays the next automatic
        // one by the full interval.
        prefs.lastUpdateCheckAtMs = now
        check(activity, showNoUpdateToast = false)
    }

    fun checkManually(activity: AppCompatActivity) {
        check(activity, showNoUpdateToast = true)
    }

    private fun check(activity: AppCompatActivity, showNoUpdateToast: Boolean) {
        // The coroutine is bound to the activity's lifecycle, so it is cancelled if the activity
        // is destroyed before the fetch returns.
        activity.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // runCatching folds network, JSON and manifest-validation errors into a failure,
                // and getOrNull then treats them all alike.
                runCatching { fetchUpdateInfo(UPDATE_MANIFEST_URL) }
            }

            val update = result.getOrNull()
            if (update == null) {
                if (showNoUpdateToast) {
                    toast(activity, "新版本检查失败，请稍后重试")
                }
                return@launch
            }

            // Compare against the installed build's version code
            if (update.versionCode <= BuildConfig.VERSION_CODE) {
                if (showNoUpdateToast) {
                    toast(activity, "当前已是最新版本")
                }
                return@launch
            }

            showUpdateDialog(activity, update)
        }
    }

    private fun fetchUpdateInfo(manifestUrl: String): AppUpdateInfo {
        val raw = httpGetText(manifestUrl)
        val json = JSONObject(raw)

        val versionCode = json.optInt("versionCode", 0)
        val versionName = json.optString("versionName").trim()
        val apkFileName = json.optString("apkFileName").trim()
        val apkUrlRaw = json.optString("apkUrl").trim()
        val apkUrl = if (apkUrlRaw.isNotBlank()) apkUrlRaw else resolveRelativeUrl(manifestUrl, apkFileName)
        val releaseNotes = json.optJSONArray("releaseNotes")?.let { notes ->
            buildList {
                for (i in 0 until notes.length()) {
                    val item = notes.optString(i).trim()
                    if (item.isNotBlank()) add(item)
                }
            }
        }.orEmpty()

        // error throws IllegalStateException, which check's runCatching turns into the failure
        // path.
        if (versionCode <= 0 || versionName.isBlank() || apkUrl.isBlank()) {
            error("更新清单格式不完整")
        }

        return AppUpdateInfo(
            versionCode = versionCode,
            versionName = versionName,
            apkUrl = apkUrl,
            apkFileName = if (apkFileName.isNotBlank()) apkFileName else apkUrl.substringAfterLast('/'),
            apkSha256 = json.optString("apkSha256").trim().lowercase(Locale.ROOT),
            apkSize = json.optLong("apkSize", 0L),
            force = json.optBoolean("force", false),
            releaseNotes = releaseNotes
        )
    }

    private fun httpGetText(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            requestMethod = "GET"
        }
        // For an HTTP error status, inputStream throws, so the call fails instead of returning an
        // error body.
        return conn.inputStream.bufferedReader().use { it.readText() }
    }

    private fun resolveRelativeUrl(manifestUrl: String, fileName: String): String {
        if (fileName.isBlank()) return ""
        // If the URL has no slash, the whole URL becomes the base.
        val base = manifestUrl.substringBeforeLast('/', missingDelimiterValue = manifestUrl)
        return "$base/$fileName"
    }

    private fun showUpdateDialog(activity: AppCompatActivity, update: AppUpdateInfo) {
        // Two notes become "• a" and "• b" on separate lines; an empty list falls back to a
        // default message.
        val notes = update.releaseNotes.takeIf { it.isNotEmpty() }
            ?.joinToString("\n") { "• $it" }
            ?: "建议更新到最新版本。"

        // For a forced update, the dialog cannot be dismissed with back or an outside tap, so the
        // user can only download or quit.
        MaterialAlertDialogBuilder(activity)
            .setTitle("发现新版本 ${update.versionName}")
            .setMessage(notes)
            .setPositiveButton("下载更新") { _, _ ->
                downloadAndInstall(activity, update)
            }
            .setNegativeButton(if (update.force) "退出应用" else "取消") { _, _ ->
                // A forced update leaves no way to keep using the old version
                if (update.force) {
                    // finishAffinity closes every activity in this task, not just the current one.
                    activity.finishAffinity()
                }
            }
            .setCancelable(!update.force)
            .show()
    }

    private fun downloadAndInstall(activity: AppCompatActivity, update: AppUpdateInfo) {
        // From Android 8, installing an APK needs the per-app unknown-sources grant; without it,
        // this tap only opens that settings page and downloads nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            PermissionNoticeDialog.showInstallNotice(activity, {
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")
                )
                activity.startActivity(intent)
            })
            return
        }

        activity.lifecycleScope.launch {
            // The progress dialog cannot be cancelled and is dismissed once the IO work ends,
            // whether it succeeded or failed.
            val progress = MaterialAlertDialogBuilder(activity)
                .setTitle("正在下载更新")
                .setMessage("准备中...")
                .setCancelable(false)
                .show()

            val result = withContext(Dispatchers.IO) {
                runCatching {
                    downloadApk(activity, update) { downloaded, total ->
                        activity.runOnUiThread {
                            if (total > 0) {
                                // For example, 3,145,728 of 10,485,760 bytes gives 30%.
                                val percent = (downloaded * 100 / total).toInt()
                                progress.setMessage("已下载 $percent% (${formatSize(downloaded)}/${formatSize(total)})")
                            } else {
                                // Reached when the total is unknown, e.g. a Content-Length of -1.
                                progress.setMessage("已下载 ${formatSize(downloaded)}")
                            }
                        }
                    }
                }
            }

            progress.dismiss()

            result.fold(
                onSuccess = { apkFile -> installApk(activity, apkFile) },
                onFailure = { error ->
                    toast(activity, error.message ?: "下载更新失败")
                }
            )
        }
    }

    private fun formatSize(size: Long): String {
        if (size >= 1024L * 1024L) {
            // 1,572,864 bytes gives "1.5 MB", 1,536 gives "1.5 KB", and 512 gives "512 B".
            return String.format("%.1f MB", size / (1024f * 1024f))
        }
        if (size >= 1024L) {
            return String.format("%.1f KB", size / 1024f)
        }
        return "$size B"
    }

    private fun downloadApk(
        context: Context,
        update: AppUpdateInfo,
        onProgress: (downloaded: Long, total: Long) -> Unit
    ): File {
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val apk = File(dir, update.apkFileName.ifBlank { "obmelix-update.apk" })
        // The download goes to a side file and takes the package's name only once it is whole.
        val part = File(dir, "${apk.name}.part")

        // Reuse an earlier download if it still passes the size and checksum checks
        if (apk.exists()) {
            // A manifest size of zero or less, or a blank hash, means that check passes without
            // comparing.
            val sizeOk = update.apkSize <= 0L || apk.length() == update.apkSize
            val hashOk = update.apkSha256.isBlank() || sha256(apk).equals(update.apkSha256, ignoreCase = true)
            if (sizeOk && hashOk) {
                // Reports the cached file as fully downloaded so the dialog shows 100% right away.
                onProgress(apk.length(), apk.length())
                return apk
            }
        }

        val conn = (URL(update.apkUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            // The APK body gets a longer read timeout than the manifest's 15 seconds.
            readTimeout = 60000
            requestMethod = "GET"
        }

        // The manifest size is preferred, and the server's Content-Length is used only when it is
        // missing.
        val total = if (update.apkSize > 0L) update.apkSize else conn.contentLength.toLong()

        conn.inputStream.use { input ->
            part.outputStream().use { output ->
                val buffer = ByteArray(8 * 1024)
                var totalRead = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    output.write(buffer, 0, read)
                    totalRead += read
                    // Progress is reported after each chunk of up to 8 KiB.
                    onProgress(totalRead, total)
                }
            }
        }
        // The rename happens only after both streams are closed by use, so the full byte count is
        // on disk first.
        part.renameTo(apk)

        // The file is verified after it takes its final name; on a mismatch it is deleted, and the
        // error message reaches the user as a toast.
        if (update.apkSize > 0L && apk.length() != update.apkSize) {
            apk.delete()
            error("安装包大小校验失败")
        }
        if (update.apkSha256.isNotBlank() && !sha256(apk).equals(update.apkSha256, ignoreCase = true)) {
            apk.delete()
            error("安装包完整性校验失败")
        }
        return apk
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each digest byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
        return digest.digest().joinToString("") { String.format("%02x", it) }
    }

    private fun installApk(activity: AppCompatActivity, file: File) {
        // getUriForFile throws if no FileProvider with this authority has a path that covers the
        // cache updates directory.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            file
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Without this grant, the installer could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Starting the intent is skipped when no activity can handle it, which avoids
        // ActivityNotFoundException.
        if (activity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
            toast(activity, "未找到系统安装器")
            return
        }
        activity.startActivity(intent)
    }

    private fun toast(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * The parsed manifest, built only by fetchUpdateInfo after it confirms that versionCode,
     * versionName and apkUrl are present.
     */
    private data class AppUpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val apkFileName: String,
        val apkSha256: String,
        val apkSize: Long,
        val force: Boolean,
        val releaseNotes: List<String>
    )
}
