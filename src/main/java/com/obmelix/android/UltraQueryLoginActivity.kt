/*
 * The login flow runs in this order. onCreate loads fullDomainUrl plus /login, and each finished
 * page calls checkLoginToken, which reads the token cookie for fullDomainUrl. A token not seen
 * before starts fetchUserInfo in lifecycleScope. On success the token, a JSON of the account
 * fields and the balance text go back in a RESULT_OK intent and the activity finishes. On failure
 * the hint shows the error and handledToken is cleared. handledToken is the only state carried
 * from one page load to the next.
 */
package com.obmelix.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.obmelix.android.databinding.ActivityUltraQueryLoginBinding
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Shows the site's own login page. Once the page has signed the user in, the site holds the
 * user's token in a cookie on its domain; the token is read from there, the account is fetched
 * with it, and both go back to the caller.
 */
class UltraQueryLoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityUltraQueryLoginBinding
    private lateinit var fullDomainUrl: String
    private val ultraQueryApi = UltraQueryApi()
    /**
     * The last token a fetch was started for; blank means no token is pending or accepted.
     */
    private var handledToken = ""

    companion object {
        private const val EXTRA_FULL_DOMAIN_URL = "extra_full_domain_url"
        /**
         * These result keys are public so the caller can read the returned intent with them.
         */
        const val EXTRA_RESULT_TOKEN = "extra_user_token"
        const val EXTRA_RESULT_USER_INFO_JSON = "extra_user_info_json"
        const val EXTRA_RESULT_INVITATION_CODE = "extra_invitation_code"
        const val EXTRA_RESULT_BALANCE_TEXT = "extra_balance_text"
        private const val LOGIN_PATH = "/login"
        private const val TOKEN_COOKIE_NAME = "token"
        private const val DEFAULT_HINT = "请在网页中登录账号，登录成功后将自动返回"

        fun createIntent(context: Context, fullDomainUrl: String): Intent {
            return Intent(context, UltraQueryLoginActivity::class.java).apply {
                putExtra(EXTRA_FULL_DOMAIN_URL, fullDomainUrl)
            }
        }

        /**
         * Logging out drops the site's cookies and page storage, so the next login page starts
         * signed out.
         */
        fun clearWebLoginSession() {
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookies(null)
            // flush writes the current cookie store to persistent storage instead of leaving that
            // for later.
            cookieManager.flush()
            WebStorage.getInstance().deleteAllData()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUltraQueryLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupSystemBars()

        fullDomainUrl = intent.getStringExtra(EXTRA_FULL_DOMAIN_URL).orEmpty().trim().removeSuffix("/")
        binding.tvLoginWebHint.text = DEFAULT_HINT
        binding.btnLoginWebBack.setOnClickListener { finish() }
        binding.btnLoginWebReload.setOnClickListener { binding.webViewLogin.reload() }

        // Without accepting cookies the site's token cookie would never be stored, and
        // readTokenCookie would always return blank.
        CookieManager.getInstance().setAcceptCookie(true)
        binding.webViewLogin.settings.javaScriptEnabled = true
        binding.webViewLogin.settings.domStorageEnabled = true
        binding.webViewLogin.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                binding.progressLoginWeb.visibility = View.VISIBLE
            }

            // Runs after every page, including the page the site moves to once login succeeds,
            // which is when the cookie first appears.
            override fun onPageFinished(view: WebView?, url: String?) {
                binding.progressLoginWeb.visibility = View.GONE
                checkLoginToken()
            }
        }
        binding.webViewLogin.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                binding.progressLoginWeb.progress = newProgress
            }
        }
        binding.webViewLogin.loadUrl(fullDomainUrl + LOGIN_PATH)
    }

    override fun onDestroy() {
        binding.webViewLogin.destroy()
        super.onDestroy()
    }

    private fun readTokenCookie(): String {
        // getCookie returns "a=1; b=2" for the URL, or null when there is none. For example
        // "sid=1; token=abc" gives "abc". "tokenX=1" does not match because the prefix includes
        // '='. Only the first '=' splits the cookie, so a value that contains '=' keeps the rest
        // intact.
        val cookies = CookieManager.getInstance().getCookie(fullDomainUrl).orEmpty()
        return cookies.split(';')
            .map { it.trim() }
            .firstOrNull { it.startsWith("$TOKEN_COOKIE_NAME=") }
            ?.substringAfter('=')
            ?.trim()
            .orEmpty()
    }

    private fun checkLoginToken() {
        val token = readTokenCookie()
        // Each page of the site finishes loading with the same cookie, so one token is handled
        // once.
        if (token.isBlank() || token == handledToken) return
        // This is set before the fetch starts, so a page that finishes while the fetch runs does
        // not start a second fetch.
        handledToken = token
        binding.tvLoginWebHint.text = "已检测到登录，正在同步账户信息…"
        // The coroutine is bound to the activity's lifecycle; if the activity is destroyed first,
        // the fetch is cancelled and no result is set.
        lifecycleScope.launch {
            ultraQueryApi.fetchUserInfo(fullDomainUrl, token)
                .onSuccess { userInfo ->
                    val userInfoJson = JSONObject()
                        .put("id", userInfo.userId)
                        .put("username", userInfo.username)
                        .put("nickname", userInfo.nickname)
                        .put("avatar", userInfo.avatarUrl)
                        .put("money", userInfo.balanceText)
                    // The caller gets the account as JSON with the keys id, username, nickname,
                    // avatar and money; the balance also comes as an extra of its own.
                    setResult(
                        Activity.RESULT_OK,
                        Intent()
                            .putExtra(EXTRA_RESULT_TOKEN, token)
                            .putExtra(EXTRA_RESULT_USER_INFO_JSON, userInfoJson.toString())
                            .putExtra(EXTRA_RESULT_BALANCE_TEXT, userInfo.balanceText),
                    )
                    finish()
                }
                .onFailure { error ->
                    // The same token is tried again after a reload or the next page.
                    handledToken = ""
                    // An error without a message leaves an empty gap in the hint text.
                    binding.tvLoginWebHint.text = "账户信息获取失败：${error.message.orEmpty()}，请重新登录"
                }
        }
    }

    /**
     * The system bars use the same light-background set-up as the other web screens.
     */
    private fun setupSystemBars() {
        val background = ContextCompat.getColor(this, R.color.j4_background)
        window.statusBarColor = background
        window.navigationBarColor = background
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true
    }
}
