/*
 * Starts VerticalCaptureActivity through ScanContract, as a scan would, and clicks its gallery
 * button. It answers the picker with a PNG written to the cache directory, then checks the scan
 * result or the toast. Native graphics mode gives the bitmaps real pixels, so the code drawn into
 * the picture can be decoded.
 */
package com.obmelix.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.Button
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The scanner as the Query tab starts it (ScanOptions naming VerticalCaptureActivity), with a
 * picture picked from the gallery instead of the camera.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VerticalCaptureActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * ScanContract builds the launch intent, so the activity gets the extras ScanOptions sets, and
     * the result can be parsed back with the same contract.
     */
    private fun scanIntent(): Intent = ScanContract().createIntent(
        context,
        ScanOptions().setCaptureActivity(VerticalCaptureActivity::class.java),
    )

    /**
     * The picture is 240 by 240 pixels on white and saved as PNG at full quality; its file URI is
     * what the picker returns.
     */
    private fun writeImage(name: String, draw: (Bitmap) -> Unit): Uri {
        val bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        draw(bitmap)
        val file = File(context.cacheDir, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun pickFromGallery(activity: Activity, image: Uri) {
        activity.findViewById<Button>(R.id.btn_pick_from_gallery).performClick()
        // The click must start an ACTION_GET_CONTENT activity for a result; the test answers it
        // with RESULT_OK and the picture's URI as data.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(image))
    }

    @Test
    fun galleryPictureOfACodeReturnsItAsTheScanResult() {
        val matrix = QRCodeWriter().encode("F2LXK0ABHG7F", BarcodeFormat.QR_CODE, 200, 200)
        val image = writeImage("code.png") { bitmap ->
            for (x in 0 until 200) for (y in 0 until 200) {
                // The 200-pixel code is drawn at an offset of 20, which leaves a 20-pixel white
                // margin on each side of the 240-pixel picture.
                if (matrix[x, y]) bitmap.setPixel(x + 20, y + 20, Color.BLACK)
            }
        }
        ActivityScenario.launchActivityForResult<VerticalCaptureActivity>(scanIntent()).use { scenario ->
            lateinit var activity: Activity
            scenario.onActivity { activity = it; pickFromGallery(it, image) }
            idleMainLooperUntil { activity.isFinishing }
            val scan = ScanContract().parseResult(scenario.result.resultCode, scenario.result.resultData)
            assertEquals("F2LXK0ABHG7F", scan.contents)
            assertEquals("QR_CODE", scan.formatName)
        }
    }

    @Test
    fun galleryPictureWithoutACodeKeepsTheScannerOpen() {
        // An all-white picture gives the failure toast, and the activity keeps running instead of
        // returning a result.
        val image = writeImage("blank.png") { }
        ActivityScenario.launchActivityForResult<VerticalCaptureActivity>(scanIntent()).use { scenario ->
            scenario.onActivity { pickFromGallery(it, image) }
            idleMainLooperUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("未能识别图片中的条码，请换一张图片", ShadowToast.getTextOfLatestToast())
            scenario.onActivity { assertFalse(it.isFinishing) }
        }
    }
}
