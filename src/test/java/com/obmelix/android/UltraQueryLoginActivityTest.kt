/*
 * Opens UltraQueryLoginActivity for a result against a QueryServer that is started and stopped
 * around each test. It decides the outcome by setting cookies and calling the WebView client's
 * page-finished callback by hand. launchLogin checks that the activity loaded the site's /login
 * page, then gives the scenario, activity and WebView to the test body. A valid token ends the
 * activity with RESULT_OK, the token and the user JSON; no cookie, or a rejected token, keeps it
 * open.
 */
package com.obmelix.android

import android.app.Activity
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obmelix.stubs.queryserver.QueryServer
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * The web login as Settings opens it, against the query-server stand-in. Robolectric's WebView runs
 * no page, so the form is posted here over HTTP and the cookie it sets is handed to CookieManager,
 * as the WebView does with a page's cookies.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UltraQueryLoginActivityTest {
    private lateinit var site: String

    @Before
    fun startServer() {
        site = "http://127.0.0.1:${QueryServer.start(0)}"
    }

    @After
    fun stopServer() = QueryServer.stop()

    /** Posts the stand-in's login form and returns its Set-Cookie header. */
    private fun postLoginForm(username: String, password: String): String? {
        val connection = URL("$site/login").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write("username=$username&password=$password".toByteArray()) }
        // The header is null when the server sets no cookie, as with a wrong password below.
        return connection.getHeaderField("Set-Cookie").also { connection.inputStream.close() }
    }

    private fun launchLogin(block: (ActivityScenario<UltraQueryLoginActivity>, UltraQueryLoginActivity, WebView) -> Unit) {
        val intent = UltraQueryLoginActivity.createIntent(ApplicationProvider.getApplicationContext(), site)
        ActivityScenario.launchActivityForResult<UltraQueryLoginActivity>(intent).use { scenario ->
            lateinit var activity: UltraQueryLoginActivity
            scenario.onActivity { activity = it }
            val webView = activity.findViewById<WebView>(R.id.webViewLogin)
            assertEquals("$site/login", shadowOf(webView).lastLoadedUrl)
            block(scenario, activity, webView)
        }
    }

    @Test
    fun loggingInOnThePageReturnsTheTokenAndTheUser() {
        val cookie = postLoginForm("demo", "demo123")!!
        // The token is the text between "token=" and the first semicolon: "token=abc; Path=/"
        // gives "abc".
        val token = cookie.substringAfter("token=").substringBefore(';')
        launchLogin { scenario, activity, webView ->
            CookieManager.getInstance().setCookie(site, cookie)
            // With the server's cookie now in CookieManager, this callback leads the activity to
            // read it, fetch the user and finish with a result.
            shadowOf(webView).webViewClient.onPageFinished(webView, "$site/login")
            idleMainLooperUntil { activity.isFinishing }
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            val data = scenario.result.resultData
            assertEquals(token, data.getStringExtra("extra_user_token"))
            val user = JSONObject(data.getStringExtra("extra_user_info_json")!!)
            assertEquals("1", user.getString("id"))
            assertEquals("demo", user.getString("username"))
            assertEquals("演示账号", user.getString("nickname"))
            // The money field of the user JSON also comes back on its own as the balance text
            // extra.
            assertEquals("20.00", user.getString("money"))
            assertEquals("20.00", data.getStringExtra(UltraQueryLoginActivity.EXTRA_RESULT_BALANCE_TEXT))
        }
    }

    @Test
    fun pageWithoutLoginOrWithARejectedTokenStaysOpen() {
        assertNull(postLoginForm("demo", "wrong"))
        launchLogin { _, activity, webView ->
            shadowOf(webView).webViewClient.onPageFinished(webView, "$site/login")
            // Running every queued main-thread task first shows that, with no cookie, nothing
            // pending finishes the activity.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            assertFalse(activity.isFinishing)

            CookieManager.getInstance().setCookie(site, "token=revoked-token; Path=/")
            shadowOf(webView).webViewClient.onPageFinished(webView, "$site/login")
            val hint = activity.findViewById<TextView>(R.id.tvLoginWebHint)
            // A token the server does not accept puts a failure hint in the hint text view instead
            // of finishing the activity.
            idleMainLooperUntil { hint.text.startsWith("账户信息获取失败") }
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun clearingTheSessionDropsTheSiteCookie() {
        CookieManager.getInstance().setCookie(site, "token=abc; Path=/")
        // Afterwards the site's cookie is gone; getCookie may give null or an empty string, and
        // either passes.
        UltraQueryLoginActivity.clearWebLoginSession()
        assertTrue(CookieManager.getInstance().getCookie(site).isNullOrEmpty())
    }
}
