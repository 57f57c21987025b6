/*
 * Drives DebugToolsActivity with devices plugged in through StandInUsb using profile files. Each
 * read runs on IO threads while the main looper is advanced by hand. waitFor polls the view texts
 * until a condition holds or time runs out. The tests cover a full read, an unplug during a read
 * and a locked phone that is read once unlocked.
 */
package com.obmelix.android

import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.device.StandInUsb

/** DebugToolsActivity reading stand-in iPhones plugged in through the attach broadcast. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DebugToolsActivityTest {
    /**
     * Built as a field, so JUnit's new instance per test gives each test its own activity.
     */
    private val activity = Robolectric.buildActivity(DebugToolsActivity::class.java).setup().get()

    /**
     * Reads a TextView's current text by view id.
     */
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Runs the main looper (and the app's delays) while the reads finish on their IO threads. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // At most 600 rounds. Each one moves the main looper's clock 100 ms, about 60 s of app
        // time, and sleeps 10 ms of real time so IO threads can post their results.
        repeat(600) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        // Reached only if no round saw the condition. The failure names what was awaited.
        fail("timed out waiting for $what")
    }

    @Test
    fun readsAPluggedInIphoneIntoItsFields() {
        StandInUsb.plug(activity, "iphone-13.txt")

        // The read starts on plug without a button press. The other fields are checked only once
        // the name has arrived.
        waitFor("device name") { text(R.id.tvDeviceName) == "测试 iPhone" }
        assertEquals("iPhone14,5 / iOS 17.5.1", text(R.id.tvProduct))
        assertEquals("00008110-001A2B3C4D5E801E", text(R.id.tvUdid))
        assertEquals("F4GZQ0AB12CD", text(R.id.tvSerial))
        assertEquals("356123456789012", text(R.id.tvImei))
        assertEquals("总容量: 128 GB，可用: 41.3 GB", text(R.id.tvStorage))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cardGuide).visibility)
        // The developer panel is the debug build's (-Dapp.debug=true).
        assertEquals(BuildConfig.DEBUG, activity.findViewById<View>(R.id.layoutDeveloperPanel).visibility == View.VISIBLE)
    }

    @Test
    fun aPhoneUnpluggedDuringAReadLeavesTheButtonsUsable() {
        val phone = StandInUsb.plug(activity, "iphone-13.txt")
        val read = activity.findViewById<View>(R.id.btnReadInfo)
        // The app's tasks one at a time until the read has checked its connection and goes on to the native read.
        val deadline = System.currentTimeMillis() + 20_000
        // Runs one main-looper task at a time, so the test stops while the read is still in
        // progress and not after it. The real-time deadline ends the loop even if the log line
        // never appears.
        while (!text(R.id.tvLog).contains("Step 1 完成") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).runToNextTask()
            Thread.sleep(2)
        }
        // A read in progress keeps the read button disabled; this confirms the unplug below lands
        // mid-read.
        assertEquals(false, read.isEnabled)

        StandInUsb.unplug(activity, phone)
        // After the unplug, both the read and copy buttons must come back.
        waitFor("the buttons back") { read.isEnabled && activity.findViewById<View>(R.id.btnCopyLog).isEnabled }
        // The name field must go back to its empty placeholder, not keep partial data.
        assertEquals("设备名: -", text(R.id.tvDeviceName))
    }

    @Test
    fun lockedIphoneShowsTheUnlockGuideAndIsReadOnceUnlocked() {
        val phone = StandInUsb.plug(activity, "iphone-locked.txt")

        // A locked profile shows the unlock guide and leaves the fields empty.
        waitFor("unlock guide") { text(R.id.tvGuideTitle) == "等待解除锁屏" }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cardGuide).visibility)
        assertEquals("设备名: -", text(R.id.tvDeviceName))

        // Switches the plugged phone's profile in place, with no new plug. The activity must then
        // read it again by itself.
        StandInUsb.describe(phone, "iphone-13.txt")
        waitFor("device name after unlock") { text(R.id.tvDeviceName) == "测试 iPhone" }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cardGuide).visibility)
    }
}
