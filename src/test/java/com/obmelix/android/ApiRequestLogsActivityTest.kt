/*
 * Checks that one API call ends up on the request-log screen and can be copied from there.
 * ApiRequestLogger.initialize must run before the call, or there is nothing to show. The call goes
 * to QueryServer on a free local port. The activity is then opened and its text and the copy
 * button are checked.
 */
package com.obmelix.android

import android.content.ClipboardManager
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obmelix.stubs.queryserver.QueryServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ApiRequestLogsActivityTest {
    /**
     * Runs after each test whether it passed or not, so the QueryServer started below does not
     * stay bound for the next test.
     */
    @After
    fun stopServer() = QueryServer.stop()

    @Test
    fun showsAndCopiesTodaysLoggedRequest() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        ApiRequestLogger.initialize(app)
        // Port 0 lets the OS choose a free port. The returned number becomes part of the site
        // address, so the logged URL is known exactly.
        val site = "http://127.0.0.1:${QueryServer.start(0)}"
        // getOrThrow makes a failed request fail the test here, before the log screen is opened.
        runBlocking { UltraQueryApi().checkDomain(site).getOrThrow() }

        ActivityScenario.launch<ApiRequestLogsActivity>(ApiRequestLogsActivity.createIntent(app)).use { scenario ->
            scenario.onActivity { activity ->
                val content = activity.findViewById<TextView>(R.id.tv_api_logs_content).text.toString()
                // The assertion message is the screen's whole text, so a failure shows what was
                // logged instead.
                assertTrue(content, content.contains("$site/addons/imeiultraquery/index/electron_check"))
                activity.findViewById<View>(R.id.btn_api_logs_copy).performClick()
                // performClick runs the copy handler at once, so the primary clip is already set
                // when it is read here.
                val copied = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
                assertTrue(copied.toString().contains("electron_check"))
            }
        }
    }
}
