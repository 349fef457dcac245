/*
 * Drives MainActivity under Robolectric and checks, through shadows of its WebView, what it does
 * on launch, on page loads and errors, on retry, on key and back presses and across the lifecycle.
 * The top-level helpers are shared with other test files in the package: goOnline gives the active
 * network internet, launch builds and sets up the activity, and webView finds the view by id. Fake
 * WebResourceRequest proxies and a fixed WebResourceError let tests call the WebView's clients
 * directly, as the browser engine would.
 */
package com.velvivio.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

/** Gives Robolectric's active network the internet, as a device that is online has it. */
fun goOnline() {
    // The !! makes a missing service fail here rather than inside the shadow calls below.
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    // Without this capability on the active network, launch(online = false) shows the error
    // layout, as the offline tests assert.
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // Bound to the network that is active now, so it must run before the activity checks
    // connectivity; tests call it before launch or before a retry.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/**
 * setup() runs create, start and resume in order, and the activity checks the network during that
 * launch, so online must be applied first.
 */
fun launch(online: Boolean = true): MainActivity {
    if (online) goOnline()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/**
 * Public so other test files reach the activity's WebView; the !! fails loudly if the layout has
 * no webView id.
 */
val MainActivity.webView: WebView get() = findViewById<WebView>(R.id.webView)!!

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val MainActivity.errorLayout: View get() = findViewById<View>(R.id.errorLayout)!!
    private val MainActivity.progressBar: android.widget.ProgressBar get() = findViewById<android.widget.ProgressBar>(R.id.progressBar)!!

    /**
     * A dynamic proxy answers only isForMainFrame and getUrl; every other method returns null, so
     * it suits only clients that read just those two.
     */
    private fun request(mainFrame: Boolean, url: String = AppConfig.SERVER_URL) = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(WebResourceRequest::class.java)
    ) { _, method, _ ->
        when (method.name) {
            "isForMainFrame" -> mainFrame
            "getUrl" -> Uri.parse(url)
            else -> null
        }
    } as WebResourceRequest

    /**
     * The tests check only which view shows after an error, not this code or text.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "host lookup failed"
    }

    /**
     * Down and event times are zero; repeat above zero marks a held key, which the repeat test
     * expects to be consumed without a toggle.
     */
    private fun key(code: Int, action: Int = KeyEvent.ACTION_DOWN, repeat: Int = 0) =
        KeyEvent(0, 0, action, code, repeat)

    @Test
    fun onlineLaunchOpensThePanel() {
        val webView = launch().webView
        val settings = webView.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.allowFileAccess)
        assertFalse(settings.supportZoom())
        assertEquals(100, settings.textZoom)
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, settings.mixedContentMode)
        // The user agent ends with the app suffix, a platform token and an XAppType token; with
        // the default build model both tokens read android.
        assertTrue(settings.userAgentString.endsWith("${AppConfig.USER_AGENT_SUFFIX} AndroidApp/1.0 XAppType/android-apk"))
        // The page reaches native code through the object registered under the name AndroidBridge.
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidBridge") is WebAppInterface)
        assertEquals(AppConfig.SERVER_URL, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun onlyPagesOfThePanelsOriginGetTheBridge() {
        val webView = launch().webView
        val client = shadowOf(webView).webViewClient
        // A subframe to another host leaves the bridge in place; only main-frame navigations
        // decide it.
        client.shouldOverrideUrlLoading(webView, request(mainFrame = false, url = "https://elsewhere.example/"))
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidBridge") is WebAppInterface)
        // False lets the WebView load the foreign page itself, and the bridge is removed for it.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(mainFrame = true, url = "https://elsewhere.example/")))
        assertEquals(null, shadowOf(webView).getJavascriptInterface("AndroidBridge"))
        // A main-frame navigation back to the panel's host registers the bridge again.
        client.shouldOverrideUrlLoading(webView, request(mainFrame = true, url = "https://music-panel.example/B4U/music/home.php"))
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidBridge") is WebAppInterface)
    }

    @Test
    fun userAgentTokenFollowsTheBuildFields() {
        // The build model set before each launch picks the platform and XAppType tokens; these two
        // models yield two different pairs.
        ShadowBuild.setModel("AFTMM")
        assertTrue(launch().webView.settings.userAgentString.endsWith("FireTVApp/1.0 XAppType/firetv-apk"))
        ShadowBuild.setModel("SHIELD Android TV")
        assertTrue(launch().webView.settings.userAgentString.endsWith("AndroidTVApp/1.0 XAppType/android-tv-apk"))
    }

    @Test
    fun offlineLaunchShowsTheErrorAndRetryLoadsOnceOnline() {
        val activity = launch(online = false)
        val retry = activity.findViewById<View>(R.id.retryButton)!!
        assertEquals(View.VISIBLE, activity.errorLayout.visibility)
        assertEquals(View.GONE, activity.webView.visibility)
        // Focus is on retry once the error layout is shown at launch.
        assertTrue(retry.isFocused)

        // Retry while still offline only shows the no_internet toast and loads nothing.
        retry.performClick()
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(activity.webView).lastLoadedUrl)

        // The page that failed was another site's, which took the bridge away.
        shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView, request(mainFrame = true, url = "https://elsewhere.example/"))
        // Retry checks the network again on each press, so going online between presses is enough.
        goOnline()
        retry.performClick()
        // A successful retry also restores the bridge taken away by the earlier navigation.
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("AndroidBridge") is WebAppInterface)
        assertEquals(View.GONE, activity.errorLayout.visibility)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(AppConfig.SERVER_URL, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun pageLoadShowsAndHidesTheProgressBar() {
        val activity = launch()
        val client = shadowOf(activity.webView).webViewClient
        val chrome = shadowOf(activity.webView).webChromeClient
        // The bar shows from onPageStarted and follows the chrome client's percent; 100 hides it.
        client.onPageStarted(activity.webView, AppConfig.SERVER_URL, null)
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        chrome.onProgressChanged(activity.webView, 40)
        assertEquals(40, activity.progressBar.progress)
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        chrome.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, activity.progressBar.visibility)

        // onPageFinished hides it as well, so the bar goes away even if progress never reports
        // 100.
        client.onPageStarted(activity.webView, AppConfig.SERVER_URL, null)
        client.onPageFinished(activity.webView, AppConfig.SERVER_URL)
        assertEquals(View.GONE, activity.progressBar.visibility)
    }

    @Test
    fun onlyAMainFrameLoadErrorShowsTheErrorLayout() {
        val activity = launch()
        val client = shadowOf(activity.webView).webViewClient
        // Errors for subresources are ignored; only a main-frame failure swaps the WebView for the
        // error layout.
        client.onReceivedError(activity.webView, request(mainFrame = false), error)
        assertEquals(View.GONE, activity.errorLayout.visibility)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        client.onReceivedError(activity.webView, request(mainFrame = true), error)
        assertEquals(View.VISIBLE, activity.errorLayout.visibility)
        assertEquals(View.GONE, activity.webView.visibility)
    }

    @Test
    fun wakeLockIsHeldFromLaunchAndOnResumeAndReleasedOnDestroy() {
        goOnline()
        // Builds the controller directly rather than calling launch, because this test needs it to
        // drive pause, resume and destroy.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // getLatestWakeLock returns the most recently created lock, so this is the one taken
        // during setup.
        val launchLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(launchLock.isHeld)

        // Releasing it by hand shows that onResume takes the lock again instead of relying on the
        // one from launch.
        launchLock.release()
        controller.pause().resume()
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        // After destroy the latest lock must no longer be held.
        controller.pause().stop().destroy()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun settingsKeysToggleTheSettingsPanelOncePerPress() {
        val activity = launch()
        // Five key codes all toggle the settings panel; each down press is consumed and evaluates
        // a script naming toggleSettingsPanel.
        for (code in listOf(KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SETTINGS, KeyEvent.KEYCODE_INFO,
                KeyEvent.KEYCODE_BUTTON_MODE, KeyEvent.KEYCODE_PROG_RED)) {
            // The back press sets the last evaluated script to the page's back script, so each
            // check below sees a fresh toggle, not the previous key's.
            activity.onBackPressed()
            assertTrue(activity.dispatchKeyEvent(key(code)))
            assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("toggleSettingsPanel"))
        }
    }

    @Test
    fun repeatsAndReleasesOfASettingsKeyAreConsumedWithoutToggling() {
        val activity = launch()
        // TVNav.goBack is left as the last script; it still being last after the repeat and the
        // release proves neither of them evaluated a toggle.
        activity.onBackPressed()
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_MENU, repeat = 1)))
        assertTrue(activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_UP)))
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("TVNav.goBack"))
    }

    @Test
    fun backOnTheErrorScreenGoesBackOrAsksBeforeExitingAndOnThePanelRunsThePageScript() {
        val offline = launch(online = false)
        shadowOf(offline.webView).pushEntryToHistory("https://music-panel.example/B4U/music/home.php")
        shadowOf(offline.webView).pushEntryToHistory(AppConfig.SERVER_URL)
        // On the error screen with history, back calls goBack on the WebView instead of running a
        // page script.
        offline.onBackPressed()
        assertEquals(1, shadowOf(offline.webView).goBackInvocations)

        // Once the history is used up, the first back only shows the exit_confirm toast and the
        // second back finishes the activity.
        offline.onBackPressed()
        assertEquals(offline.getString(R.string.exit_confirm), ShadowToast.getTextOfLatestToast())
        assertFalse(offline.isFinishing)
        offline.onBackPressed()
        assertTrue(offline.isFinishing)

        val online = launch()
        val webView = online.webView
        // Navigating away first removes the bridge, so the later history step can show it coming
        // back.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(mainFrame = true, url = "https://elsewhere.example/"))
        shadowOf(webView).pushEntryToHistory(AppConfig.SERVER_URL)
        shadowOf(webView).pushEntryToHistory("https://elsewhere.example/")
        online.onBackPressed()
        // On the panel, back asks the page's TVNav.goBack script and waits for its answer before
        // touching history.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("TVNav.goBack"))
        // A page that handled back itself answers tvnav-back, and the WebView history is left
        // alone.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"tvnav-back\"")
        assertEquals(0, shadowOf(webView).goBackInvocations)
        // A page without TVNav goes back in the history, and the panel gets its bridge again.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"no-tvnav\"")
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidBridge") is WebAppInterface)
        // Neither answer finishes the activity.
        assertFalse(online.isFinishing)
    }
}
