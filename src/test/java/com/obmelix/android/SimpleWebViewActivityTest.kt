/*
 * Launches SimpleWebViewActivity from the intent its createIntent builds with a URL and a title.
 * It then checks the title view and the URL the WebView was told to load, that the progress bar
 * hides at 100 percent, and that the back button finishes the activity.
 */
package com.obmelix.android

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/**
 * Naming the plain Application makes Robolectric create it instead of the application class in the
 * app's manifest.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SimpleWebViewActivityTest {
    @Test
    fun showsTheTitleLoadsThePageAndGoesBack() {
        val intent = SimpleWebViewActivity.createIntent(
            ApplicationProvider.getApplicationContext(),
            "https://app.example/privacy.html",
            "隐私政策",
        )
        ActivityScenario.launch<SimpleWebViewActivity>(intent).use { scenario ->
            scenario.onActivity { activity ->
                assertEquals("隐私政策", activity.findViewById<TextView>(R.id.tv_title).text.toString())
                val webView = activity.findViewById<WebView>(R.id.webView)
                assertEquals("https://app.example/privacy.html", shadowOf(webView).lastLoadedUrl)
                // Robolectric's WebView loads nothing, so the test calls the chrome client's
                // progress callback itself.
                shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
                assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
                activity.findViewById<View>(R.id.btn_back).performClick()
                assertTrue(activity.isFinishing)
            }
        }
    }
}
