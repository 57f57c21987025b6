package com.obmelix.android

import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.obmelix.stubs.queryserver.QueryServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 11: the template screen syncs the account's templates from the site and selects one. */
@RunWith(RobolectricTestRunner::class)
class PrintTemplateSettingsActivityTest {
    @After
    fun stopServer() = QueryServer.stop()

    @Test
    fun syncsTheTemplatesAndSelectsOne() {
        val prefs = AppPrefs(ApplicationProvider.getApplicationContext())
        prefs.fullDomainUrl = "http://127.0.0.1:${QueryServer.start(0)}"
        prefs.userToken = "demo-token-0001"

        val activity = Robolectric.buildActivity(PrintTemplateSettingsActivity::class.java).setup().get()
        val items = activity.findViewById<LinearLayout>(R.id.layout_template_settings_items)
        val deadline = System.currentTimeMillis() + 10_000
        while (items.childCount < 3) {
            check(System.currentTimeMillis() < deadline) { "templates not synced" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // The sync keeps the selection on a template that exists: the first one.
        assertEquals("system_built_in_template", prefs.selectedTemplateName)

        items.getChildAt(2).performClick()
        assertEquals("demo_label_60x40", prefs.selectedTemplateName)
        assertEquals("演示账号的标签", activity.findViewById<TextView>(R.id.tv_template_settings_current).text.toString())
        assertEquals(3, UltraQueryTemplateCache.load(prefs).size)
    }
}
