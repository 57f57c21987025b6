/*
 * Runs AppUpdateManager.checkManually on an activity and drives the offer dialog through to its
 * end. A check either ends in a package-installer intent, or in a toast with no intent. The
 * manifest port comes from BuildConfig.UPDATE_MANIFEST_URL. Each test puts a server on that port
 * first: QueryServer, or a hand-written HttpServer kept in badServer. tearDown stops both. setUp
 * gives every test a fresh activity and an installer that can take APKs.
 */
package com.obmelix.android

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.obmelix.stubs.queryserver.QueryServer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/**
 * The update check as Settings' "check update" runs it, against the manifest at
 * BuildConfig.UPDATE_MANIFEST_URL: the build points it at 127.0.0.1 with
 * -Dapp.updateManifestUrl=http://127.0.0.1:PORT/apk/update.json (see README), and this test serves
 * that port with the query-server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppUpdateManagerTest {
    /**
     * Parsed once per test instance. Its host is checked in setUp, and its port is where every
     * server in this class binds.
     */
    private val manifestUrl = URI(BuildConfig.UPDATE_MANIFEST_URL)
    /**
     * Set in setUp and used by every check, since checkManually needs an activity to show its
     * dialog and toasts on.
     */
    private lateinit var activity: AppCompatActivity
    /**
     * Null unless serveRelease ran. tearDown stops it with no delay so the port is free for the
     * next test.
     */
    private var badServer: HttpServer? = null

    @Before
    fun setUp() {
        // Fails at once on a build that points the manifest elsewhere. The message says which
        // build property to set.
        assertEquals("build with -Dapp.updateManifestUrl=http://127.0.0.1:PORT/...", "127.0.0.1", manifestUrl.host)
        // Settings' "check update" runs checkManually on the main activity; any of the app's screens hosts it here.
        activity = Robolectric.buildActivity(ApiRequestLogsActivity::class.java).setup().get()
        // FileProvider keeps the first root it resolves for the whole JVM; each test has its own cache folder.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // Grants the install-permission query, so the flow can reach the installer intent instead
        // of stopping at that check.
        val packageManager = shadowOf(activity.packageManager)
        packageManager.setCanRequestPackageInstalls(true)
        // Registers an activity for ACTION_VIEW with the APK MIME type, so an intent for the
        // downloaded package resolves to something.
        val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
        packageManager.addActivityIfNotPresent(installer)
        packageManager.addIntentFilterForActivity(
            installer,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataType("application/vnd.android.package-archive")
            },
        )
    }

    @After
    fun tearDown() {
        QueryServer.stop()
        badServer?.stop(0)
    }

    /**
     * Shared by the tests that accept an offer. It waits until a dialog is showing and checks that
     * the manifest's release note is in its message. It then presses the positive button to start
     * the download.
     */
    private fun checkAndAcceptUpdate(): File {
        AppUpdateManager.checkManually(activity)
        idleMainLooperUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(offer.findViewById<TextView>(android.R.id.message)!!.text.contains("修复若干问题"))
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Only the expected path is returned; the download may still be running. The file name is
        // the apkFileName from the manifest, under the updates folder of the cache directory.
        return File(activity.cacheDir, "updates/obmelix-0.1.26.apk")
    }

    @Test
    fun newerVersionIsDownloadedVerifiedAndHandedToTheInstaller() {
        // Must start before the check, on the manifest's port, since the check fetches the
        // manifest from there.
        QueryServer.start(manifestUrl.port)
        val apk = checkAndAcceptUpdate()
        // Waits for the download and check to finish by polling for the started intent, not by
        // reading the file.
        idleMainLooperUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // A content scheme means the APK is shared through FileProvider, not as a file path.
        assertEquals("content", install.data!!.scheme)
        assertTrue(apk.length() > 0)
    }

    /** A release server whose manifest is written by hand, for what the stand-in never serves. */
    private fun serveRelease(versionCode: Int, apkSha256: String, apkBytes: ByteArray, apkSize: Int = apkBytes.size, breakFirstDownload: Boolean = false) {
        // Captured by the handler and counted across requests. Post-increment lets only the first
        // package request see 0 and break.
        var downloads = 0
        badServer = HttpServer.create(InetSocketAddress("127.0.0.1", manifestUrl.port), 0).apply {
            // One handler serves every path. Paths ending in .json get the manifest, built from
            // the parameters, and all others get the package bytes.
            createContext("/") { exchange ->
                val body = if (exchange.requestURI.path.endsWith(".json")) {
                    """{"versionCode":$versionCode,"versionName":"0.1.26","apkFileName":"obmelix-0.1.26.apk",
                    "releaseNotes":["修复若干问题"],"apkSha256":"$apkSha256","apkSize":$apkSize}""".toByteArray()
                } else if (breakFirstDownload && downloads++ == 0) {
                    // The link drops halfway through the package.
                    exchange.sendResponseHeaders(200, 0)
                    // Headers announce 200 with no fixed length. Only half the bytes are written
                    // before the handler throws, so the client gets a cut-off body.
                    exchange.responseBody.write(apkBytes, 0, apkBytes.size / 2)
                    exchange.responseBody.flush()
                    throw IOException("link lost")
                } else {
                    apkBytes
                }
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    /**
     * The checksum is 64 characters, the length of a hex SHA-256 digest, and does not belong to
     * the served bytes. A refusal must show the integrity toast, delete the file and start
     * nothing.
     */
    @Test
    fun packageFailingItsChecksumIsRefused() {
        serveRelease(BuildConfig.VERSION_CODE + 1, "0".repeat(64), "tampered package".toByteArray())
        // Clears toasts from earlier tests so the wait below only sees this check's toast.
        ShadowToast.reset()
        val apk = checkAndAcceptUpdate()
        idleMainLooperUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("安装包完整性校验失败", ShadowToast.getTextOfLatestToast())
        assertFalse(apk.exists())
        assertEquals(null, shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun aBrokenDownloadIsFetchedWholeOnTheNextTry() {
        // A manifest with neither size nor checksum.
        val apkBytes = "complete package ".repeat(100).toByteArray()
        serveRelease(BuildConfig.VERSION_CODE + 1, "", apkBytes, apkSize = 0, breakFirstDownload = true)
        ShadowToast.reset()
        val apk = checkAndAcceptUpdate()
        // The failed first try must end in a toast and start no installer.
        idleMainLooperUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(null, shadowOf(activity).peekNextStartedActivity())

        // A second check gets the manifest and package again. This time the download is whole.
        checkAndAcceptUpdate()
        idleMainLooperUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // The file must equal all 1700 bytes. Bytes left over from the cut-off first try would
        // make this comparison fail.
        assertTrue(apk.readBytes().contentEquals(apkBytes))
    }

    @Test
    fun releaseOfTheInstalledVersionIsNotOffered() {
        // Same versionCode as the installed build, so no offer should appear. The empty package is
        // never requested.
        serveRelease(BuildConfig.VERSION_CODE, "", ByteArray(0))
        ShadowToast.reset()
        AppUpdateManager.checkManually(activity)
        idleMainLooperUntil { ShadowToast.getTextOfLatestToast() != null }
        // With no newer version the check ends in the up-to-date toast and never opens a dialog.
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast())
        assertEquals(null, ShadowDialog.getLatestDialog())
    }
}
