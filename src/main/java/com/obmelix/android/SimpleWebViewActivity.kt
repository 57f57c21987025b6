/*
 * Shows one web page full-screen. createIntent packs the URL and title into extras, and onCreate
 * reads them back, turns on JavaScript and DOM storage and loads the page. A chrome client feeds
 * the page's load progress to a progress bar. A missing URL or title becomes an empty string, and
 * the WebView is destroyed along with the activity.
 */
package com.obmelix.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.obmelix.android.databinding.ActivitySimpleWebviewBinding

class SimpleWebViewActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySimpleWebviewBinding

    companion object {
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_TITLE = "extra_title"

        /**
         * The extra keys are private, so this is how callers hand the activity its URL and title.
         */
        fun createIntent(context: Context, url: String, title: String): Intent {
            return Intent(context, SimpleWebViewActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_TITLE, title)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySimpleWebviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupSystemBars()

        binding.tvTitle.text = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        binding.btnBack.setOnClickListener { finish() }

        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        // Links open inside this view instead of handing off to a browser.
        binding.webView.webViewClient = WebViewClient()
        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                binding.progressBar.progress = newProgress
                // At 100 the bar hides; a later page load that reports lower progress shows it
                // again.
                binding.progressBar.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }
        }
        binding.webView.loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
    }

    override fun onDestroy() {
        // The WebView is destroyed here so it does not outlive the activity that owns it.
        binding.webView.destroy()
        super.onDestroy()
    }

    private fun setupSystemBars() {
        // Both system bars take the page background colour; the light appearance flags ask for
        // dark icons on them.
        val background = ContextCompat.getColor(this, R.color.j4_background)
        window.statusBarColor = background
        window.navigationBarColor = background
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true
    }
}
