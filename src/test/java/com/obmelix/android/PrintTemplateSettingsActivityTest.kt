/*
 * Drives the template settings screen against a local QueryServer. It points AppPrefs at the
 * server's port with a known token, launches the activity, and waits for the toast that follows
 * opening. It then checks the listed rows and clicks the third one. The pick is checked in
 * AppPrefs, in the current-template label, in that row's state text and in the template cache.
 */
package com.obmelix.android

import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obmelix.stubs.queryserver.QueryServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Template settings for the stand-in's demo account: the list synced on opening, then a pick. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PrintTemplateSettingsActivityTest {
    /**
     * Stops the server that the test started, so every test begins with none running.
     */
    @After
    fun stopServer() = QueryServer.stop()

    @Test
    fun listsTheSitesTemplatesAndSelectsOne() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val prefs = AppPrefs(context)
        // QueryServer.start(0) returns the port the site URL is built from. The site and token are
        // set before launch because the activity reads them as it opens.
        prefs.fullDomainUrl = "http://127.0.0.1:${QueryServer.start(0)}"
        prefs.userToken = "demo-token-0001"

        ActivityScenario.launch<PrintTemplateSettingsActivity>(PrintTemplateSettingsActivity.createIntent(context)).use { scenario ->
            lateinit var activity: PrintTemplateSettingsActivity
            scenario.onActivity { activity = it }
            // Idles the main looper until any toast exists. Its text is checked next, so a
            // different toast shown first fails the test rather than being skipped.
            idleMainLooperUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("模板已同步到最新", ShadowToast.getTextOfLatestToast())
            val items = activity.findViewById<ViewGroup>(R.id.layout_template_settings_items)
            val names = (0 until items.childCount).map {
                items.getChildAt(it).findViewById<TextView>(R.id.tv_template_option_name).text.toString()
            }
            // The built-in entry comes first, then the two templates in the order the server
            // returns them.
            assertEquals(listOf("系统模板(内置)", "标准标签 (系统模板)", "演示账号的标签"), names)

            // The row shows a display name, but the pick is stored under the template's name, as
            // the next assertion shows.
            items.getChildAt(2).performClick()
            assertEquals("demo_label_60x40", prefs.selectedTemplateName)
            assertEquals("演示账号的标签", activity.findViewById<TextView>(R.id.tv_template_settings_current).text.toString())
            assertEquals(
                "当前使用",
                activity.findViewById<ViewGroup>(R.id.layout_template_settings_items).getChildAt(2)
                    .findViewById<TextView>(R.id.tv_template_option_state).text.toString(),
            )
            // The filter keeps only the picked name, so this passes only if the cache still holds
            // that template exactly once.
            assertEquals(listOf(prefs.selectedTemplateName), UltraQueryTemplateCache.load(prefs).map { it.name }.filter { it == "demo_label_60x40" })
        }
    }
}
