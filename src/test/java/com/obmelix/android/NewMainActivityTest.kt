/*
 * Drives NewMainActivity end to end under Robolectric with native graphics, against a local
 * QueryServer on a free port, USB devices attached through StandInUsb and a label printer from
 * StandInLabelPrinter. setUp points both site URLs at the server, saves a token and turns auto
 * query and auto print off, so each test opts in. tearDown then closes the activity, the printer
 * link and the server in that order. Each test launches from the package's launch intent and polls
 * with waitUntil, which advances the main looper's clock while background threads and the server
 * answer. Submissions are counted from ApiRequestLogger's log for today.
 */
package com.obmelix.android

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.obmelix.android.databinding.ItemHomeDeviceActionBinding
import com.obmelix.android.databinding.ItemQueryResultBinding
import com.obmelix.android.databinding.ItemQueryResultConsolidatedBinding
import com.obmelix.stubs.queryserver.QueryServer
import com.pelrotor.ctprinter.protocol.CTPL
import com.pelrotor.ctprinter.protocol.StandInLabelPrinter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.device.StandInUsb
import java.time.Duration

/**
 * NewMainActivity as the launcher starts it (ObmeLixApp first), with the stand-ins: the query
 * server of stubs/query-server, the devices of stubs/device and the printer of stubs/printer.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewMainActivityTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Written in setUp and in tests before launch, so the activity reads these values when it
     * starts.
     */
    private val prefs = AppPrefs(app)
    /**
     * Set only by connectPrinter; tearDown cleans up the printer link only when this is set.
     */
    private var printer: StandInLabelPrinter? = null
    /**
     * Kept for lifecycle calls in tests and tearDown. A test that destroys the activity itself
     * sets it to null so tearDown does not destroy it twice.
     */
    private var controller: ActivityController<NewMainActivity>? = null

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, and start returns the one bound, so the URL
        // always matches the running server.
        val site = "http://127.0.0.1:${QueryServer.start(0)}"
        prefs.fullDomainUrl = site
        prefs.showDomainUrl = site
        prefs.userToken = DEMO_TOKEN
        // Off by default so a plugged-in phone is neither queried nor printed unasked; only the
        // auto-query test turns both on.
        prefs.autoQueryEnabled = false
        prefs.autoPrintEnabled = false
    }

    @After
    fun tearDown() {
        // Null when the test never launched or has already destroyed the activity.
        controller?.pause()?.stop()?.destroy()
        printer?.let {
            // Disconnects, then waits until CTPL reports the link closed before stopping the
            // printer, so the printer is stopped only after the link is down.
            CtPrinterManager.disconnect()
            waitUntil("the printer link to close") { !CTPL.getInstance().isConnected() }
            it.stop()
        }
        // Runs last, after the activity that talks to the server is gone.
        QueryServer.stop()
    }

    @Test
    fun theThreeTabsSwitch() {
        assertTrue(app is ObmeLixApp)
        val activity = launch()
        // The first name must be visible and the rest not; at launch Home is the visible tab.
        assertVisible(activity, "home_fragment", "query_fragment", "settings_fragment")

        activity.findViewById<RadioButton>(R.id.nav_query).performClick()
        assertVisible(activity, "query_fragment", "home_fragment", "settings_fragment")

        activity.findViewById<RadioButton>(R.id.nav_settings).performClick()
        assertVisible(activity, "settings_fragment", "home_fragment", "query_fragment")
        // The account synced from the stand-in server at start shows on Settings.
        waitUntil("the synced account") { text(activity, R.id.tv_settings_account_name) == "ID:1 | 演示账号" }

        activity.findViewById<RadioButton>(R.id.nav_home).performClick()
        assertVisible(activity, "home_fragment", "query_fragment", "settings_fragment")
    }

    @Test
    fun aPluggedInIphoneIsReadOntoHomeAndIdentifiedOnQuery() {
        val activity = launch()
        StandInUsb.plug(activity, "iphone-13.txt")
        // The identifier appears only after the USB read has finished and Home has rendered it.
        waitUntil("the phone on Home") { text(activity, R.id.tv_home_device_identifier) == "查询标识: $SERIAL" }
        assertTrue(text(activity, R.id.tv_home_device_meta).endsWith("iOS 17.5.1"))

        // A read phone brings the Query tab up, with the server's built-in identification first.
        assertVisible(activity, "query_fragment", "home_fragment", "settings_fragment")
        // The read fills the query field with the serial without any typing.
        assertEquals(SERIAL, activity.findViewById<EditText>(R.id.et_query_identifier).text.toString())
        waitUntil("the built-in identification") { builtInText(activity).contains("运营商：中国联通") }
        assertTrue(builtInText(activity).contains("网络锁：有锁"))
    }

    @Test
    fun aLockedThenUntrustedIphoneShowsEachGuideAndIsReadOnceTrusted() {
        val activity = launch()
        // The handle is kept so describe can change what this same phone answers without
        // unplugging it.
        val phone = StandInUsb.plug(activity, "iphone-locked.txt")
        waitUntil("the unlock guide") { text(activity, R.id.tv_home_status_title) == "请解锁手机" }
        assertEquals("请解锁 Apple 设备", text(activity, R.id.tv_home_modal_title))

        // The guide keeps retrying the read: each new answer of the phone moves it on.
        StandInUsb.describe(phone, "iphone-untrusted.txt")
        // The guide moves on with no user action, only because the next read sees the new
        // description.
        waitUntil("the trust guide") { text(activity, R.id.tv_home_status_title) == "请点击“信任”" }
        assertEquals("请点击“信任此电脑”", text(activity, R.id.tv_home_modal_title))

        StandInUsb.describe(phone, "iphone-13.txt")
        waitUntil("the phone read") { text(activity, R.id.tv_home_device_identifier) == "查询标识: $SERIAL" }
        assertEquals("[USB 直连] 已连接", text(activity, R.id.tv_home_status_title))
        // Once the read succeeds the guide's overlay is hidden again.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_home_modal_overlay).visibility)
    }

    @Test
    fun aQueryWithTwoServicesShowsBothRowsAndRetriesOne() {
        // This account's balance pays for the free service only.
        prefs.userToken = POOR_TOKEN
        // Ids 1 and 2 are saved before launch, so the Query tab starts with both services
        // selected.
        prefs.saveSelectedServiceIds(listOf(1, 2))
        val activity = launch()
        activity.findViewById<RadioButton>(R.id.nav_query).performClick()
        // Four is the catalog size this server serves; waiting for it means the selected ids can
        // resolve to services before the submit.
        waitUntil("the service catalog") { prefs.cachedServiceCount == 4 }

        activity.findViewById<EditText>(R.id.et_query_identifier).setText(SERIAL)
        activity.findViewById<View>(R.id.btn_submit_query).performClick()
        val rows = activity.findViewById<LinearLayout>(R.id.layout_consolidated_results)
        // rowStatus returns null while row 1 does not exist yet, so the check can run while rows
        // are still being built. Both submissions must be logged as well, since a row can appear
        // before its answer.
        waitUntil("two finished rows") { rows.childCount == 2 && submissions() == 2 && rowStatus(rows, 1) == "执行异常" }
        assertEquals("基础信息查询", row(rows, 0).tvResultName.text.toString())
        assertEquals("已完成", rowStatus(rows, 0))
        assertTrue(rowText(rows, 0).contains("iPhone 13"))
        assertEquals("ID锁查询", row(rows, 1).tvResultName.text.toString())
        assertTrue(rowText(rows, 1).contains("余额不足"))

        // Only the failed row offers a retry, and a retry submits that service alone again.
        assertEquals(View.GONE, row(rows, 0).btnResultRetry.visibility)
        row(rows, 1).btnResultRetry.performClick()
        // Three submissions means the retry sent only the failed service, and two rows means it
        // updated row 1 in place instead of adding a row.
        waitUntil("the retried row") { submissions() == 3 && rows.childCount == 2 && rowStatus(rows, 1) == "执行异常" }
        assertEquals("已完成", rowStatus(rows, 0))

        // With the site gone the retry itself fails: the row shows the failure and offers the retry again.
        QueryServer.stop()
        // The server is gone, so this retry's request fails before the site can answer.
        row(rows, 1).btnResultRetry.performClick()
        // The failure is reported through a toast, not a new row.
        waitUntil("the failed retry") { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("查询失败") }
        assertEquals("执行异常", rowStatus(rows, 1))
        assertEquals(View.VISIBLE, row(rows, 1).btnResultRetry.visibility)
    }

    @Test
    fun closingTheAppRightAfterTheQueryTabRendersDoesNotCrash() {
        val activity = launch()
        // The tab's render posts the sizing of the label preview; the app closes before it runs.
        activity.findViewById<RadioButton>(R.id.nav_query).performClick()
        // Destroyed right after the click, before the main looper has run what the render posted.
        controller!!.pause().stop().destroy()
        // Nulled so tearDown does not destroy the activity a second time.
        controller = null
        // Runs the posted work after destroy; the test passes if nothing throws.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aSerialCableDeviceShowsWithItsRecycleNotice() {
        val activity = launch()
        StandInUsb.plug(activity, "serial-recycle-iboot.txt")
        // The notice arrives as a toast, the only signal that the serial device was read.
        waitUntil("the recycle notice") { ShadowToast.getTextOfLatestToast() == SerialDetectedDevice.RECYCLE_NOTICE }
        activity.findViewById<RadioButton>(R.id.nav_home).performClick()
        assertEquals("查询标识: F4GZQ0RC01CD", text(activity, R.id.tv_home_device_identifier))
        assertTrue(text(activity, R.id.tv_home_device_meta).startsWith("工程线模式"))
        // The serial monitor card shows only for a serial-cable device.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.card_home_serial_monitor).visibility)
        // A recycle device is never queried.
        assertEquals(0, submissions())
    }

    @Test
    fun anUnpluggedSerialCableWhoseReadFailsFirstLeavesHomeWaitingForADevice() {
        val activity = launch()
        // The adapter handle is needed to pull and then unplug the same device.
        val adapter = StandInUsb.plug(activity, "serial-cp2102-iboot.txt")
        waitUntil("the serial device") { text(activity, R.id.tv_home_device_identifier).startsWith("查询标识") }
        activity.findViewById<RadioButton>(R.id.nav_home).performClick()

        // The adapter's read fails before the detach broadcast is handled.
        StandInUsb.pull(activity, adapter)
        // Waits for the failed read to clear the port before the detach arrives, which is the
        // order this test covers.
        waitUntil("the failed read") { activity.currentSerialPort == null }
        // The detach comes after the port is already gone; Home must still return to waiting.
        StandInUsb.unplug(activity, adapter)
        assertEquals("等待接入设备", text(activity, R.id.tv_home_status_title))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.card_home_serial_monitor).visibility)
        // The identifier text is emptied, not left with the old serial.
        assertEquals("", text(activity, R.id.tv_home_device_identifier))
    }

    @Test
    fun aConfirmedRestartReachesThePhoneAndItsAnswerShows() {
        val activity = launch()
        val phone = StandInUsb.plug(activity, "iphone-13.txt")
        waitUntil("the phone read") { text(activity, R.id.tv_home_device_identifier).contains(SERIAL) }
        activity.findViewById<RadioButton>(R.id.nav_home).performClick()
        val tiles = activity.findViewById<android.widget.GridLayout>(R.id.grid_home_device_actions)
        // For a phone read in normal mode the first tile is restart.
        assertEquals("重启", ItemHomeDeviceActionBinding.bind(tiles.getChildAt(0)).tvHomeDeviceActionTitle.text.toString())

        tiles.getChildAt(0).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The toast is shown only after the phone has answered the command.
        waitUntil("the restart answer") { ShadowToast.getTextOfLatestToast() == "已发送重启指令" }
        // Exactly one command was sent: the confirm dialog's positive button triggers a single
        // restart.
        assertEquals(listOf("restart"), StandInUsb.commandsSent(phone))
    }

    @Test
    fun aLabelPrintedFromTheQueryTabReachesThePrinter() {
        // Connected before launch so the printer link is already verified when the Query tab
        // prints.
        val printer = connectPrinter()
        val activity = launch()
        StandInUsb.plug(activity, "iphone-13.txt")
        waitUntil("the phone read") { text(activity, R.id.tv_home_device_identifier).contains(SERIAL) }

        activity.findViewById<RadioButton>(R.id.nav_query).performClick()
        activity.findViewById<View>(R.id.btn_print_label).performClick()
        // pagesPrinted counts pages the printer actually received.
        waitUntil("the printed label") { printer.pagesPrinted == 1 }
        assertEquals("打印任务已发送", ShadowToast.getTextOfLatestToast())
        // Black dots show the page carried a rendered label, not a blank one.
        assertTrue(printer.blackDots() > 0)
    }

    @Test
    fun withAutoQueryAndAutoPrintAReadPhoneIsQueriedThenPrintedOnce() {
        val printer = connectPrinter()
        prefs.autoQueryEnabled = true
        prefs.autoPrintEnabled = true
        prefs.saveSelectedServiceIds(listOf(1))
        val activity = launch()
        // Waits for the catalog before plugging in, so the auto query has the selected service
        // available when the phone is read.
        waitUntil("the service catalog") { prefs.cachedServiceCount == 4 }
        StandInUsb.plug(activity, "iphone-13.txt")

        // The label waits for the query, so it carries the query's result.
        waitUntil("the printed label") { printer.pagesPrinted == 1 }
        // One selected service and one read phone give exactly one submission.
        assertEquals(1, submissions())
        // One consolidated row, one per service queried.
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.layout_consolidated_results).childCount)
        // Later renders of the same identifier print nothing more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Three seconds of looper time let later renders run; the page count stays at one for the
        // same identifier.
        assertEquals(1, printer.pagesPrinted)
    }

    @Test
    fun clearingTheIdentifierDropsTheDeviceAndItsResults() {
        val activity = launch()
        StandInUsb.plug(activity, "iphone-13.txt")
        // Waits for the identification so there are results for the clear to remove.
        waitUntil("the built-in identification") { builtInText(activity).contains("中国联通") }
        activity.findViewById<RadioButton>(R.id.nav_home).performClick()

        activity.findViewById<View>(R.id.btn_home_clear_identifier).performClick()
        // The clear's work runs on the main looper, so one idle is enough with no network wait.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("已清空查询标识和旧识别数据", ShadowToast.getTextOfLatestToast())
        assertEquals("", text(activity, R.id.tv_home_device_identifier))
        // The clear button hides once there is nothing left to clear.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_home_clear_identifier).visibility)
        assertEquals("", activity.findViewById<EditText>(R.id.et_query_identifier).text.toString())
        // The built-in identification rows are gone along with the identifier.
        assertEquals(0, activity.findViewById<LinearLayout>(R.id.layout_query_results).childCount)
    }

    @Test
    fun aRecoveryPhoneShowsItsInfoAndExitsRecoveryWithItsThreeCommands() {
        val activity = launch()
        // A phone in recovery mode is read from its own description file and still yields the same
        // serial.
        val phone = StandInUsb.plug(activity, "recovery-iphone-13.txt")
        waitUntil("the recovery info") { text(activity, R.id.tv_home_device_identifier) == "查询标识: $SERIAL" }
        activity.findViewById<RadioButton>(R.id.nav_home).performClick()
        assertTrue(text(activity, R.id.tv_home_device_meta).startsWith("恢复模式 / iPhone 13 / D17AP"))
        val tiles = activity.findViewById<android.widget.GridLayout>(R.id.grid_home_device_actions)
        // For a recovery phone the first tile is exit-recovery instead of restart.
        assertEquals("退出恢复", ItemHomeDeviceActionBinding.bind(tiles.getChildAt(0)).tvHomeDeviceActionTitle.text.toString())

        tiles.getChildAt(0).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the exit answer") { ShadowToast.getTextOfLatestToast() == "已发送退出恢复模式指令" }
        // The three commands must arrive in this order, and only these.
        assertEquals(listOf("setenv auto-boot true", "saveenv", "reboot"), StandInUsb.commandsSent(phone))
    }

    @Test
    fun aWebLoginResultIsSyncedOntoSettingsAndLogoutEndsIt() {
        // An empty token makes Settings start logged out.
        prefs.userToken = ""
        val activity = launch()
        activity.findViewById<RadioButton>(R.id.nav_settings).performClick()
        assertEquals("未登录，点此登录", text(activity, R.id.tv_settings_login_status))

        // What the login page hands back once the site's token cookie is set.
        activity.findViewById<View>(R.id.btn_open_login_web).performClick()
        // The login page is started for a result, so the test takes that intent and answers it
        // itself.
        val login = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(UltraQueryLoginActivity::class.java.name, login.component?.className)
        // Every field is a string, including id and money, as the login page hands them back.
        val user = JSONObject().put("id", "1").put("username", "demo").put("nickname", "演示账号").put("avatar", "").put("money", "20.00")
        // receiveResult delivers the result as if UltraQueryLoginActivity had finished with it,
        // carrying the token and the user JSON.
        shadowOf(activity).receiveResult(
            login, Activity.RESULT_OK,
            Intent().putExtra(UltraQueryLoginActivity.EXTRA_RESULT_TOKEN, DEMO_TOKEN)
                .putExtra(UltraQueryLoginActivity.EXTRA_RESULT_USER_INFO_JSON, user.toString()),
        )
        waitUntil("the account synced") { ShadowToast.getTextOfLatestToast() == "登录成功，账户信息已同步" }
        assertEquals("ID:1 | 演示账号", text(activity, R.id.tv_settings_account_name))
        // The balance line is built from the money field of the JSON.
        assertEquals("余额 20.00", text(activity, R.id.tv_settings_account_meta))
        assertEquals("已登录", text(activity, R.id.tv_settings_login_status))

        // Logout updates Settings and clears the saved token synchronously, so the assertions
        // below need no wait.
        activity.findViewById<View>(R.id.btn_logout).performClick()
        assertEquals("登录账号", text(activity, R.id.tv_settings_account_name))
        assertEquals("未登录，点此登录", text(activity, R.id.tv_settings_login_status))
        assertEquals("", prefs.userToken)
    }

    @Test
    fun aSavedTokenTheSiteNoLongerKnowsShowsAsLapsedWhenTheAppComesBack() {
        val activity = launch()
        activity.findViewById<RadioButton>(R.id.nav_settings).performClick()
        // Waits for the first sync so the later check is the one that runs on resume.
        waitUntil("the synced account") { text(activity, R.id.tv_settings_account_name) == "ID:1 | 演示账号" }

        // The login check on return asks the site about the saved token.
        prefs.userToken = "lapsed-token-0009"
        // pause then resume runs the login check on return, which now sends the lapsed token.
        controller!!.pause().resume()
        // The server does not accept this token, so Settings reads as lapsed instead of logged
        // out.
        waitUntil("the lapsed login") { text(activity, R.id.tv_settings_login_status) == "登录已失效，点此重新登录" }
        assertEquals("账号登录已失效，请前往“我的”重新登录", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_open_login_web).visibility)
        // Logout is hidden while login is offered again.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_logout).visibility)
    }

    @Test
    fun tenTapsOnTheAccountHeaderUnlockTheApiLogs() {
        val activity = launch()
        activity.findViewById<RadioButton>(R.id.nav_settings).performClick()
        val header = activity.findViewById<View>(R.id.layout_settings_account_header)
        val entry = activity.findViewById<View>(R.id.btn_open_api_logs)
        // Nine taps are not enough; the entry stays hidden.
        repeat(9) { header.performClick() }
        assertEquals(View.GONE, entry.visibility)

        // The tenth tap makes the entry visible at once, with no looper idle needed.
        header.performClick()
        assertEquals(View.VISIBLE, entry.visibility)
        entry.performClick()
        assertEquals(ApiRequestLogsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun settingsListsDebugToolsInTheDebugBuildOnly() {
        val activity = launch()
        activity.findViewById<RadioButton>(R.id.nav_settings).performClick()
        val entry = activity.findViewById<View>(R.id.btn_open_legacy_main)
        // -Dapp.debug=true makes the manifest debuggable and BuildConfig say so, in step.
        assertEquals(BuildConfig.DEBUG, entry.visibility == View.VISIBLE)
        // In a release build only the hidden entry is checked and the test ends here.
        if (!BuildConfig.DEBUG) return
        entry.performClick()
        assertEquals(DebugToolsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun theSiteNoticeRunsInTheTickerAndOpensInADialog() {
        val activity = launch()
        // The notice comes from the server after launch, so the ticker is empty at first.
        waitUntil("the notice") { text(activity, R.id.tv_home_notice_ticker).isNotEmpty() }
        val notice = text(activity, R.id.tv_home_notice_ticker)
        // The text is the notice this server returns, checked only by its start.
        assertTrue(notice.startsWith("本站点为本地替身，提供 4 项查询服务"))

        activity.findViewById<View>(R.id.card_home_notice).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The dialog shows the same full text that runs in the ticker.
        assertEquals(notice, dialog.findViewById<TextView>(android.R.id.text1)!!.text.toString())
    }

    @Test
    fun theHelpCardOpensTheConnectionGuide() {
        val activity = launch()
        activity.findViewById<View>(R.id.card_home_help).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The guide's text is the dialog's message, checked only by how it starts.
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("USB 直连模式"))
    }

    private fun connectPrinter(): StandInLabelPrinter {
        // The Bluetooth permissions the helper lists plus coarse location are granted up front, so
        // connecting needs no permission dialog.
        shadowOf(app).grantPermissions(*BluetoothPermissionHelper.requiredPermissions(), Manifest.permission.ACCESS_COARSE_LOCATION)
        // Assigned to the field right away, so tearDown cleans up even if the connection below
        // never verifies.
        val installed = StandInLabelPrinter.install(app, MAC).also { printer = it }
        // Connects by name and MAC over SPP, matching what install registered.
        CtPrinterManager.connect(SavedPrinterTarget(StandInLabelPrinter.NAME, MAC, PrinterTransport.SPP))
        // Waits for verified, not just connected, so prints are not sent before the link is
        // confirmed.
        waitUntil("a verified printer link") { CtPrinterManager.currentSnapshot().verified }
        return installed
    }

    private fun launch(): NewMainActivity {
        // The launcher's intent for this package; the !! fails if the manifest declares no
        // launcher activity.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup runs the activity through create, start and resume to visible, and the controller
        // is kept for teardown.
        return Robolectric.buildActivity(NewMainActivity::class.java, launcher).also { controller = it }.setup().get()
    }

    private fun assertVisible(activity: NewMainActivity, shown: String, vararg hidden: String) {
        // Idles first so the fragment transaction from a tab click has been committed.
        shadowOf(Looper.getMainLooper()).idle()
        val fragments = activity.supportFragmentManager
        // "== true" makes a missing fragment fail as not shown.
        assertTrue("$shown shown", fragments.findFragmentByTag(shown)?.isVisible == true)
        // "!= true" lets a hidden tab be either not visible or not added yet.
        hidden.forEach { assertTrue("$it hidden", fragments.findFragmentByTag(it)?.isVisible != true) }
    }

    private fun text(activity: NewMainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun builtInText(activity: NewMainActivity): String {
        val rows = activity.findViewById<LinearLayout>(R.id.layout_query_results)
        // Returns an empty string while there are no rows, so polling can start before any result
        // arrives.
        return if (rows.childCount == 0) "" else ItemQueryResultBinding.bind(rows.getChildAt(0)).tvResultContent.text.toString()
    }

    private fun row(rows: LinearLayout, index: Int) = ItemQueryResultConsolidatedBinding.bind(rows.getChildAt(index))

    /**
     * Returns null for a row that does not exist yet, so it can be polled safely while rows are
     * being added.
     */
    private fun rowStatus(rows: LinearLayout, index: Int) =
        if (index < rows.childCount) row(rows, index).tvResultStatus.text.toString() else null

    private fun rowText(rows: LinearLayout, index: Int) = row(rows, index).tvResultContent.text.toString()

    /** Query submissions the app has logged today (one per service sent). */
    private fun submissions() = Regex("""提交查询\(submit_order\)""").findAll(ApiRequestLogger.readTodayLogs()).count()

    /** Runs the main looper (and its clock) while the IO threads, the server and the stand-ins answer. */
    private fun waitUntil(what: String, condition: () -> Boolean) {
        // A 15-second wall-clock limit; check throws with the name of the awaited state.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // idleFor moves the looper clock 100 ms per pass so delayed posts fire, and the sleep
            // gives the IO threads and the server time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private companion object {
        /**
         * The serial in the iphone-13 and recovery descriptions, which the app shows as the query
         * identifier.
         */
        const val SERIAL = "F4GZQ0AB12CD"
        /**
         * The token this server knows as account 1, whose name and balance the Settings tests
         * check.
         */
        const val DEMO_TOKEN = "demo-token-0001"
        /**
         * The token whose balance pays only for the free service.
         */
        const val POOR_TOKEN = "poor-token-0002"
        /**
         * The Bluetooth address the printer is installed under and connected to.
         */
        const val MAC = "00:11:22:33:44:55"
    }
}
