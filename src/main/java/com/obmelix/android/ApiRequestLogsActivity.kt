/*
 * Screen that shows today's API request log text from ApiRequestLogger and lets the user copy it.
 * The layout is inflated in onCreate, and the log text is re-read in onResume so it refreshes each
 * time the screen comes back to the front. Copying reads the logs again instead of reusing the
 * displayed text, so it copies the current contents. Both display and copy fall back to the same
 * "no logs today" message when the log text is blank.
 */
package com.obmelix.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.obmelix.android.databinding.ActivityApiRequestLogsBinding

class ApiRequestLogsActivity : AppCompatActivity() {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, ApiRequestLogsActivity::class.java)
        }
    }

    /**
     * Assigned in onCreate before any listener or onResume can use it.
     */
    private lateinit var binding: ActivityApiRequestLogsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityApiRequestLogsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupSystemBars()

        binding.btnApiLogsBack.setOnClickListener { finish() }
        binding.btnApiLogsCopy.setOnClickListener { copyAllLogs() }
    }

    override fun onResume() {
        super.onResume()
        // Re-rendered on every resume, not only on creation, so logs written while the screen was
        // hidden appear when the user returns.
        renderLogs()
    }

    private fun renderLogs() {
        // The date and log text come from two separate calls, so the subtitle date and the content
        // are read at slightly different moments.
        val date = ApiRequestLogger.currentDayText()
        val content = ApiRequestLogger.readTodayLogs()
        binding.tvApiLogsSubtitle.text = "仅保留当天日志（$date）"
        // isNotBlank treats whitespace-only log text as empty, so the placeholder is shown
        // instead.
        binding.tvApiLogsContent.text = if (content.isNotBlank()) content else "今日暂无 API 请求日志。"
    }

    private fun copyAllLogs() {
        // ifBlank gives the clipboard the placeholder text when there are no logs, matching what
        // renderLogs displays.
        val content = ApiRequestLogger.readTodayLogs().ifBlank { "今日暂无 API 请求日志。" }
        val clipboard = getSystemService(ClipboardManager::class.java)
        // If the clipboard service is unavailable, the safe call skips setting the clip.
        clipboard?.setPrimaryClip(ClipData.newPlainText("api_request_logs", content))
        toast("API 请求日志已复制")
    }

    /**
     * Paints the status and navigation bars with the screen's background color and asks for dark
     * bar icons so they stay visible on that light background.
     */
    private fun setupSystemBars() {
        val background = ContextCompat.getColor(this, R.color.j4_background)
        window.statusBarColor = background
        window.navigationBarColor = background
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
