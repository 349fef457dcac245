/*
 * Checks the bridge's answers and actions as a page would call them: device facts derived from the
 * UI mode and build model, toasts, soft keyboard control with delayed refocus, and the calls that
 * finish the activity or open the home screen. Each test reaches the bridge through the WebView's
 * registered interface rather than building one itself.
 */
package com.velvivio.app

import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Calls the AndroidBridge object that MainActivity registers on its WebView, as the page does. */
@RunWith(RobolectricTestRunner::class)
class WebAppInterfaceTest {
    private val MainActivity.bridge get() = shadowOf(webView).getJavascriptInterface("AndroidBridge") as WebAppInterface

    /**
     * Advances the main looper's clock by the given time and runs only the tasks due by then,
     * which lets the test pin each refocus delay to the millisecond.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun deviceFactsFollowTheUiModeAndBuildFields() {
        val activity = launch()
        val bridge = activity.bridge
        // Under the default normal UI mode and default build model, both platform and device type
        // read plain android.
        assertEquals(listOf("android", false, false, "android", "1.0"),
            listOf(bridge.getPlatform(), bridge.isTvDevice(), bridge.isTV(), bridge.getDeviceType(), bridge.getAppVersion()))

        val uiMode = shadowOf(activity.getSystemService(UiModeManager::class.java))
        // The facts are read on each call, not cached at launch: switching to television mode
        // changes them on the same bridge.
        uiMode.setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        assertEquals(listOf("android-tv", true, true, "fire_tv"),
            listOf(bridge.getPlatform(), bridge.isTvDevice(), bridge.isTV(), bridge.getDeviceType()))

        uiMode.setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL)
        // Back in normal mode, this build model on its own makes isTV true.
        ShadowBuild.setModel("BRAVIA 4K GB")
        assertTrue(bridge.isTV())

        bridge.showToast("Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun keyboardShowsFocusesTheEscapedInputWithRetriesAndHides() {
        val activity = launch()
        val imm = shadowOf(activity.getSystemService(InputMethodManager::class.java))
        // The id a'b\c must arrive with its quote and backslash escaped, so it cannot end the
        // single-quoted string in the script.
        val focusScript = "document.getElementById('a\\'b\\\\c')"

        activity.bridge.focusAndShowKeyboard("a'b\\c")
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains(focusScript))
        assertTrue(imm.isSoftInputVisible)
        // The focus script runs again 250 ms after the call and 400 ms after that; other() set
        // just before each step shows nothing ran a millisecond early.
        for (delay in listOf(250L, 400L)) {
            activity.webView.evaluateJavascript("other()", null)
            idle(delay - 1)
            assertEquals("other()", shadowOf(activity.webView).lastEvaluatedJavascript)
            idle(1)
            assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains(focusScript))
        }

        activity.bridge.hideKeyboard()
        assertFalse(imm.isSoftInputVisible)

        activity.bridge.showKeyboard()
        assertTrue(imm.isSoftInputVisible)
    }

    @Test
    fun forceCloseAndItsAliasesFinishTheTask() {
        // All five names must finish the activity; each gets a fresh launch, since the first call
        // already leaves an activity finishing.
        val calls = listOf<(WebAppInterface) -> Unit>({ it.forceCloseApp() }, { it.exitApp() }, { it.closeApp() },
            { it.finishAffinity() }, { it.finishAndRemoveTask() })
        for (call in calls) {
            val activity = launch()
            call(activity.bridge)
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun goHomeStartsTheHomeScreenAndFinishes() {
        val activity = launch()
        activity.bridge.goHome()
        // ACTION_MAIN with CATEGORY_HOME is the intent that opens the home screen, and the
        // activity must finish after starting it.
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(activity.isFinishing)
    }
}
