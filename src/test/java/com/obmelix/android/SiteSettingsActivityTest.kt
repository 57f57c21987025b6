/*
 * Drives SiteSettingsActivity against the QueryServer, which is started before each test and
 * stopped after it, and reads the outcome back through AppPrefs. A validation is a click on the
 * validate button followed by a wait for the next toast. The tests then check the toast text, the
 * saved site URL, the cached service count and the summary text. They cover a trailing slash, a
 * failed resync, an edit made during the check, and a URL without a scheme.
 */
package com.obmelix.android

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obmelix.stubs.queryserver.QueryServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Site settings against the query-server stand-in, the site entered as a user types it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SiteSettingsActivityTest {
    private lateinit var site: String
    private val prefs = AppPrefs(ApplicationProvider.getApplicationContext())

    @Before
    fun startServer() {
        // The site URL uses whatever port start returns for the argument 0.
        site = "http://127.0.0.1:${QueryServer.start(0)}"
    }

    @After
    fun stopServer() = QueryServer.stop()

    private fun enterAndValidate(activity: Activity, input: String) {
        // Clearing earlier toasts lets the wait below end only on the toast this validation shows.
        ShadowToast.reset()
        activity.findViewById<EditText>(R.id.et_site_domain).setText(input)
        activity.findViewById<View>(R.id.btn_site_validate).performClick()
        idleMainLooperUntil { ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun validatesTheSiteAndSyncsItsServices() {
        ActivityScenario.launchActivityForResult<SiteSettingsActivity>(
            SiteSettingsActivity.createIntent(ApplicationProvider.getApplicationContext()),
        ).use { scenario ->
            lateinit var activity: SiteSettingsActivity
            scenario.onActivity { activity = it }
            enterAndValidate(activity, "$site/")
            assertEquals("站点验证成功，已同步 4 项查询服务", ShadowToast.getTextOfLatestToast())
            // The entered "$site/" is saved without its trailing slash.
            assertEquals(site, prefs.fullDomainUrl)
            assertEquals(4, prefs.cachedServiceCount)
            assertEquals("已同步 4 项查询服务", activity.findViewById<TextView>(R.id.tv_site_service_summary).text.toString())

            // With the server down, the resync still ends in a toast, and the cached count stays
            // at 4 instead of being cleared.
            QueryServer.stop()
            ShadowToast.reset()
            activity.findViewById<View>(R.id.btn_site_sync_services).performClick()
            idleMainLooperUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(4, prefs.cachedServiceCount)
            activity.finish()
            // launchActivityForResult lets the test read the result code the activity set before
            // finishing.
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        }
    }

    @Test
    fun anEditWhileTheSiteIsCheckedLeavesTheCheckedSiteSaved() {
        ActivityScenario.launch<SiteSettingsActivity>(
            SiteSettingsActivity.createIntent(ApplicationProvider.getApplicationContext()),
        ).use { scenario ->
            lateinit var activity: SiteSettingsActivity
            scenario.onActivity { activity = it }
            val field = activity.findViewById<EditText>(R.id.et_site_domain)
            field.setText(site)
            activity.findViewById<View>(R.id.btn_site_validate).performClick()
            // The user goes on typing while the check runs.
            field.requestFocus()
            // The field changes while the check is running; the site saved is still the one being
            // checked when the click happened.
            field.setText("http://127.0.0.1:1")
            idleMainLooperUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("站点验证成功，已同步 4 项查询服务", ShadowToast.getTextOfLatestToast())
            assertEquals(site, prefs.fullDomainUrl)
        }
    }

    @Test
    fun refusesASiteWithoutHttp() {
        ActivityScenario.launch<SiteSettingsActivity>(
            SiteSettingsActivity.createIntent(ApplicationProvider.getApplicationContext()),
        ).use { scenario ->
            lateinit var activity: SiteSettingsActivity
            scenario.onActivity { activity = it }
            enterAndValidate(activity, site.removePrefix("http://"))
            assertEquals("站点URL必须是http://或者https://开头", ShadowToast.getTextOfLatestToast())
            // A rejected URL leaves both preferences at their empty values, an empty string and
            // zero.
            assertEquals("", prefs.fullDomainUrl)
            assertEquals(0, prefs.cachedServiceCount)
        }
    }
}
