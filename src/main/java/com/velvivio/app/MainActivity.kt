/*
 * Hosts the web panel in a full-screen WebView and adapts it to phones and TV remotes. onCreate
 * first configures the WebView and arms the retry button. It then takes a partial wake lock and
 * posts a device registration on a background thread. Last, it either loads the panel or shows the
 * error layout. The JavaScript bridge named AndroidBridge is attached or removed by exposeBridgeTo
 * before each load, main-frame navigation or history step, keyed to the panel URL's scheme and
 * authority. Settings and back keys go to page scripts first, with WebView history and a two-press
 * exit as fallback.
 */
package com.velvivio.app

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.velvivio.app.databinding.ActivityMainBinding

import java.net.HttpURLConnection
import java.net.URL

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always show the toast.
     */
    private var backPressedTime: Long = 0
    private var isPageLoaded = false
    /**
     * Kept so onResume can skip re-acquiring while it is held and onDestroy can release it.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Order matters: the WebView must be configured and its clients set before the first loadUrl.
     * With no network at launch, the error layout is shown and loading is left to the retry
     * button.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupWebView()
        setupRetryButton()
        acquirePlaybackWakeLock()
        registerDeviceLaunch()

        if (isNetworkAvailable()) {
            loadUrl()
        } else {
            showError()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        binding.webView.apply {
            settings.apply {
                javaScriptEnabled = AppConfig.ENABLE_JAVASCRIPT
                domStorageEnabled = AppConfig.ENABLE_DOM_STORAGE
                allowFileAccess = AppConfig.ENABLE_FILE_ACCESS
                // Allows media to start without a user tap, so playback can begin from remote-key
                // handlers.
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                cacheMode = WebSettings.LOAD_DEFAULT
                databaseEnabled = true
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                loadWithOverviewMode = false
                useWideViewPort = false

                val runtimeDeviceToken = getDeviceUserAgentToken()
                // Example: on a device whose build strings match neither TV pattern, the agent
                // ends with the suffix followed by AndroidApp/1.0 XAppType/android-apk.
                userAgentString = "$userAgentString ${AppConfig.USER_AGENT_SUFFIX} $runtimeDeviceToken"

                // Keep text at its default size
                textZoom = 100
            }

            webViewClient = AppWebViewClient()
            webChromeClient = AppWebChromeClient()

            // Add JavaScript interface for TV-specific features
            addJavascriptInterface(WebAppInterface(this@MainActivity, this), "AndroidBridge")

            // Hardware-accelerated rendering
            setLayerType(View.LAYER_TYPE_HARDWARE, null)

            // Focus handling for TV
            isFocusable = true
            // Focusable in touch mode so the WebView keeps focus for D-pad keys even after touch
            // input.
            isFocusableInTouchMode = true
        }
    }

    private fun setupRetryButton() {
        binding.retryButton.setOnClickListener {
            // The network is rechecked on each press; the error layout stays until a connection is
            // reported.
            if (isNetworkAvailable()) {
                hideError()
                loadUrl()
            } else {
                Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadUrl() {
        // Runs before loadUrl so the panel's first page already sees AndroidBridge.
        exposeBridgeTo(AppConfig.SERVER_URL)
        binding.webView.loadUrl(AppConfig.SERVER_URL)
    }

    // Only pages of the panel's origin get the bridge; a change shows from the next page load.
    private fun exposeBridgeTo(url: String?) {
        val panel = Uri.parse(AppConfig.SERVER_URL)
        val page = Uri.parse(url ?: "")
        // Example: a page with the same scheme and host as SERVER_URL but another path keeps the
        // bridge. The same host over http, a different port, or a null url parsed from an empty
        // string (no scheme) has it removed.
        if (page.scheme == panel.scheme && page.authority == panel.authority) {
            binding.webView.addJavascriptInterface(WebAppInterface(this, binding.webView), "AndroidBridge")
        } else {
            binding.webView.removeJavascriptInterface("AndroidBridge")
        }
    }



    private fun showError() {
        binding.webView.visibility = View.GONE
        binding.errorLayout.visibility = View.VISIBLE
        // Gives the retry button focus so a remote's centre key can press it at once.
        binding.retryButton.requestFocus()
    }

    private fun hideError() {
        binding.errorLayout.visibility = View.GONE
        binding.webView.visibility = View.VISIBLE
        binding.webView.requestFocus()
    }

    private fun getDeviceUserAgentToken(): String {
        // The build strings are joined with spaces and tested case-insensitively. The first
        // pattern is checked first, so a device matching both gets the firetv token.
        val deviceText = listOf(
            Build.MANUFACTURER,
            Build.MODEL,
            Build.DEVICE,
            Build.FINGERPRINT
        ).joinToString(" ")

        return when {
            Regex("AFT|Fire TV|FireTV", RegexOption.IGNORE_CASE).containsMatchIn(deviceText) -> "FireTVApp/1.0 XAppType/firetv-apk"
            Regex("Android TV|GoogleTV|SHIELD|BRAVIA|SmartTV", RegexOption.IGNORE_CASE).containsMatchIn(deviceText) -> "AndroidTVApp/1.0 XAppType/android-tv-apk"
            else -> "AndroidApp/1.0 XAppType/android-apk"
        }
    }

    private fun getReadableDeviceType(): String {
        // Derives the label from the token rather than re-running the regexes. For example, a
        // token ending in android-tv-apk contains android-tv and yields Android TV App.
        val token = getDeviceUserAgentToken()
        return when {
            token.contains("firetv", true) -> "Fire TV App"
            token.contains("android-tv", true) -> "Android TV App"
            else -> "Android App"
        }
    }

    private fun acquirePlaybackWakeLock() {
        // Any failure here is swallowed, and the app then runs without the lock.
        try {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            // Only a missing or no-longer-held lock is replaced, so repeated onResume calls do not
            // stack locks. Without reference counting, one release frees it.
            if (wakeLock == null || wakeLock?.isHeld == false) {
                wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "VelviVio:AudioPlaybackWakeLock"
                )
                wakeLock?.setReferenceCounted(false)
                // Times out after 10 × 60 × 60 × 1000 = 36,000,000 ms, which is 10 hours; onResume
                // takes a new one once it has lapsed.
                wakeLock?.acquire(10 * 60 * 60 * 1000L)
            }
        } catch (_: Exception) {
        }
    }

    private fun registerDeviceLaunch() {
        // Runs on its own thread because HttpURLConnection blocks, and Android rejects network
        // calls on the main thread.
        Thread {
            try {
                // Falls back to unknown if the secure setting returns null.
                val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
                val payload = """{
                    "device_id":"$androidId",
                    "device_model":"${Build.MANUFACTURER} ${Build.MODEL}",
                    "device_type":"${getReadableDeviceType()}",
                    "os_version":"Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                    "app_version":"${AppConfig.USER_AGENT_SUFFIX}",
                    "manufacturer":"${Build.MANUFACTURER}"
                }""".trimIndent()

                val url = URL(AppConfig.REGISTER_URL)
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 7000
                    readTimeout = 7000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // substringAfter picks the app type from the token, for example
                    // android-tv-apk; the default applies only if the marker is absent.
                    setRequestProperty("X-App-Type", getDeviceUserAgentToken().substringAfter("XAppType/", "android-apk"))
                    setRequestProperty("User-Agent", "${AppConfig.USER_AGENT_SUFFIX} ${getDeviceUserAgentToken()}")
                }
                connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                // Opening the input stream makes the POST complete and throws for error statuses,
                // which lands in the catch below; the body itself is not read.
                connection.inputStream.close()
                connection.disconnect()
            } catch (_: Exception) {
                // Device registration must never block login/playback.
            }
        }.start()
    }

    private fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network or no capabilities counts as offline; only the internet capability is
        // checked, not whether it was validated.
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // ── WEB SETTINGS MENU ──
    // Opens or closes the web app's settings panel.
    private fun toggleWebSettingsPanel() {
        binding.webView.requestFocus()
        // Tries TVNav first, then the UI page switcher toggling between settings and home, then
        // clicking a known settings button. The returned tag is discarded because the callback is
        // null.
        binding.webView.evaluateJavascript(
            """
            (function(){
                if (window.TVNav && typeof TVNav.toggleSettingsPanel === 'function') {
                    TVNav.toggleSettingsPanel();
                    return 'tvnav-settings';
                }
                if (window.UI && typeof UI.showPage === 'function') {
                    var active = document.querySelector('.page.active');
                    var activeId = active ? (active.id || '') : '';
                    if (/settings/i.test(activeId)) UI.showPage('home');
                    else UI.showPage('settings');
                    return 'ui-settings';
                }
                var settings = document.querySelector('#mobileSettingsBtn,.mobile-settings-btn,.settings-btn,[data-page="settings"]');
                if (settings) { settings.click(); return 'clicked-settings'; }
                return 'no-handler';
            })();
            """.trimIndent(),
            null
        )
    }

    private fun isSettingsMenuKey(keyCode: Int): Boolean {
        // Any of these five key codes opens or closes the settings panel.
        return keyCode == KeyEvent.KEYCODE_MENU ||
                keyCode == KeyEvent.KEYCODE_BUTTON_MODE ||
                keyCode == KeyEvent.KEYCODE_SETTINGS ||
                keyCode == KeyEvent.KEYCODE_INFO ||
                keyCode == KeyEvent.KEYCODE_PROG_RED
    }

    // ── KEY DISPATCH ──
    // Settings/menu keys are intercepted here, before normal key handling.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Applies only while the WebView is shown; on the error layout every key passes through,
        // so the retry button keeps working.
        if (::binding.isInitialized && binding.webView.visibility == View.VISIBLE) {
            // Every key pulls focus back to the WebView first.
            binding.webView.requestFocus()
            if (isSettingsMenuKey(event.keyCode)) {
                // Only the first down event toggles, so a held key or the matching up event does
                // not toggle again; both are still consumed by returning true.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    toggleWebSettingsPanel()
                }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Same check as dispatchKeyEvent but with no repeat filter, so each down event that
        // reaches here toggles.
        if (::binding.isInitialized && binding.webView.visibility == View.VISIBLE && isSettingsMenuKey(keyCode)) {
            toggleWebSettingsPanel()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Consumes the key release for settings keys so the platform does not act on it.
        if (::binding.isInitialized && binding.webView.visibility == View.VISIBLE && isSettingsMenuKey(keyCode)) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    // ── BACK BUTTON ──
    @Deprecated("Use OnBackPressedCallback")
    override fun onBackPressed() {
        if (::binding.isInitialized && binding.webView.visibility == View.VISIBLE) {
            // evaluateJavascript is asynchronous, so the fallback runs in the callback and this
            // method returns at once without calling super.
            binding.webView.evaluateJavascript(
                """
                (function(){
                    if (window.UI && UI.currentPage === 'settings' && window.TVNav && typeof TVNav.goBack === 'function') {
                        TVNav.goBack();
                        return 'closed-settings';
                    }
                    if (window.TVNav && typeof TVNav.goBack === 'function') {
                        TVNav.goBack();
                        return 'tvnav-back';
                    }
                    return 'no-tvnav';
                })();
                """.trimIndent()
            ) { result ->
                // A page without TVNav leaves back to the WebView's history and the exit confirmation.
                if (result == "\"no-tvnav\"") goBackOrConfirmExit()
            }
            return
        }

        // With the error layout shown, the page is skipped and history or exit is decided
        // directly.
        goBackOrConfirmExit()
    }

    private fun goBackOrConfirmExit() {
        if (binding.webView.canGoBack()) {
            val history = binding.webView.copyBackForwardList()
            // The bridge is set for the previous history entry before goBack, so the page being
            // returned to gets it only if it is on the panel's origin.
            exposeBridgeTo(history.getItemAtIndex(history.currentIndex - 1)?.url)
            binding.webView.goBack()
        } else {
            // Example: a second press 1,500 ms after the toast is under 2,000 ms and exits; at
            // 2,500 ms the toast shows again and the timer restarts.
            if (System.currentTimeMillis() - backPressedTime < AppConfig.BACK_PRESS_INTERVAL) {
                super.onBackPressed()
            } else {
                backPressedTime = System.currentTimeMillis()
                Toast.makeText(this, R.string.exit_confirm, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ── LIFECYCLE ──
    override fun onResume() {
        super.onResume()
        // Retakes the wake lock if it timed out while the activity was in the background.
        acquirePlaybackWakeLock()
        binding.webView.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Don't pause WebView so background audio continues
    }

    override fun onDestroy() {
        try {
            // Release is guarded by isHeld and any error is ignored, so teardown still reaches the
            // WebView.
            if (wakeLock?.isHeld == true) wakeLock?.release()
        } catch (_: Exception) {}
        binding.webView.destroy()
        super.onDestroy()
    }

    // ── WEB VIEW CLIENTS ──
    private inner class AppWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Shows the bar at each page start; onProgressChanged then fills it.
            binding.progressBar.visibility = View.VISIBLE
            isPageLoaded = false
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            binding.progressBar.visibility = View.GONE
            isPageLoaded = true

            // Refocuses after each load so remote keys go to the new page.
            binding.webView.requestFocus()
            injectTvNavigation()
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            // Only main-frame failures swap to the error layout; a failed image or script leaves
            // the page shown.
            if (request?.isForMainFrame == true) {
                showError()
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // A request without a URL is left to the WebView's default handling.
            val url = request?.url?.toString() ?: return false

            val isServerUrl = url.startsWith(AppConfig.SERVER_URL)

            if (!isServerUrl) {
                url.contains("partner-site.example")
            }

            // Every URL stays inside the WebView; the bridge follows the main frame's origin.
            if (request?.isForMainFrame == true) exposeBridgeTo(url)
            return false
        }
    }

    private inner class AppWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            binding.progressBar.progress = newProgress
            // Either this or onPageFinished hides the bar, whichever runs first.
            if (newProgress == 100) {
                binding.progressBar.visibility = View.GONE
            }
        }

    }

    // ── TV NAVIGATION INJECTION ──
    private fun injectTvNavigation() {
        // Intentionally empty.
    }
}
