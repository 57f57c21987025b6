/*
 * Two paths end this activity with a result. In the camera path, CaptureManager runs the scan from
 * onCreate onward. In the gallery path, pickImageLauncher hands the chosen image to
 * decodePickedImage, which decodes it off the main thread and returns its text and format the same
 * way. Every lifecycle callback forwards to CaptureManager after the activity's own super call, so
 * the manager follows the activity's state. A picture with no readable barcode leaves the camera
 * scan running and shows a toast.
 */
package com.obmelix.android

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.client.android.Intents
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.journeyapps.barcodescanner.CaptureManager
import com.obmelix.android.databinding.CustomBarcodeScannerBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The portrait scanner that ScanOptions.setCaptureActivity names: the camera scan runs through
 * zxing's CaptureManager, and the gallery button decodes a picked picture into the same result.
 */
class VerticalCaptureActivity : AppCompatActivity() {
    private lateinit var binding: CustomBarcodeScannerBinding
    private lateinit var capture: CaptureManager

    /**
     * This must be registered as a field initializer, before the activity starts. A cancelled pick
     * gives a null uri, which is ignored.
     */
    private val pickImageLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) decodePickedImage(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflating with the content view as parent attaches the scanner layout, so no
        // setContentView call follows.
        binding = CustomBarcodeScannerBinding.inflate(layoutInflater, findViewById<ViewGroup>(android.R.id.content))
        capture = CaptureManager(this, binding.zxingBarcodeScanner)
        // Reads the scan options from the launching intent and restores any saved state; decode()
        // then starts the camera scan, whose result CaptureManager returns.
        capture.initializeFromIntent(intent, savedInstanceState)
        capture.decode()
        binding.btnPickFromGallery.setOnClickListener { pickImageLauncher.launch("image/*") }
    }

    override fun onResume() {
        super.onResume()
        capture.onResume()
    }

    override fun onPause() {
        super.onPause()
        capture.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        capture.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        capture.onSaveInstanceState(outState)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The barcode view gets each key first; only keys it does not consume reach the activity.
        return binding.zxingBarcodeScanner.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    private fun decodePickedImage(uri: Uri) {
        lifecycleScope.launch {
            // Decoding runs on Dispatchers.Default to keep bitmap work off the main thread. Any
            // exception, including zxing's NotFoundException when no code is found, becomes null
            // here.
            val result = withContext(Dispatchers.Default) { runCatching { decodeImage(uri) }.getOrNull() }
            if (result == null) {
                Toast.makeText(this@VerticalCaptureActivity, "未能识别图片中的条码，请换一张图片", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // The same extras a camera scan returns, so ScanContract reads both alike.
            setResult(
                RESULT_OK,
                Intent(Intents.Scan.ACTION)
                    .putExtra(Intents.Scan.RESULT, result.text)
                    .putExtra(Intents.Scan.RESULT_FORMAT, result.barcodeFormat.toString()),
            )
            finish()
        }
    }

    private fun decodeImage(uri: Uri): Result {
        // A stream that BitmapFactory cannot turn into a bitmap gives null, and error() turns that
        // into an exception, which the caller's runCatching catches.
        val bitmap = contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
            ?: error("unreadable image")
        // Packed ARGB pixels with a row stride equal to the width, which is the layout
        // RGBLuminanceSource expects when it converts them to grey.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // TRY_HARDER spends extra time to find codes in a single still image; with no format hint,
        // MultiFormatReader tries every format it supports.
        return MultiFormatReader().decode(
            BinaryBitmap(HybridBinarizer(source)),
            mapOf(DecodeHintType.TRY_HARDER to true),
        )
    }
}
