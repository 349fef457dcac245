/*
 * Bridges page JavaScript to Android: the page can detect TV hardware, show toasts, open or close
 * the soft keyboard, focus DOM inputs, go to the home screen or end the app. Methods that touch
 * views return silently unless the context is an Activity, and they move onto the UI thread
 * because JavaScript-interface calls do not arrive on it. The optional webView is the preferred
 * focus target and the only way page script can be run. Four alias methods simply delegate to
 * forceCloseApp.
 */
package com.velvivio.app

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

class WebAppInterface(
    private val context: Context,
    private val webView: WebView? = null,
) {

    @JavascriptInterface
    fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun getPlatform(): String = if (isTV()) "android-tv" else "android"

    @JavascriptInterface
    fun isTvDevice(): Boolean = isTV()

    @JavascriptInterface
    fun isTV(): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // The UI mode is checked first; if the service is missing or the mode is not television,
        // the build heuristic below decides.
        if (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true
        }

        // Null build fields become empty strings, so the joined text never contains "null" from a
        // missing field.
        val buildHint = (
            "${Build.MANUFACTURER ?: ""} ${Build.MODEL ?: ""} ${Build.DEVICE ?: ""} ${Build.FINGERPRINT ?: ""}"
        )
        val tvRegex = Regex(
            "AFT|Fire TV|FireTV|Android TV|GoogleTV|SHIELD|BRAVIA|SmartTV",
            RegexOption.IGNORE_CASE
        )
        // IGNORE_CASE plus containsMatchIn means a listed token anywhere in any field, in any
        // letter case and even inside a longer word, makes the device count as a TV.
        return tvRegex.containsMatchIn(buildHint)
    }

    @JavascriptInterface
    fun getDeviceType(): String = if (isTV()) "fire_tv" else "android"

    @JavascriptInterface
    fun showKeyboard() {
        val activity = context as? Activity ?: return
        activity.runOnUiThread {
            // The fallback order is the WebView, then the focused view, then the decor view, so a
            // target always exists.
            val target: View = webView ?: activity.currentFocus ?: activity.window.decorView
            target.requestFocus()
            if (target is WebView) {
                // For a WebView, requestFocusFromTouch lets it take focus even while the window is
                // in touch mode.
                target.requestFocusFromTouch()
            }
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT)
            // A second request with SHOW_FORCED follows 200 ms after the implicit one.
            Handler(Looper.getMainLooper()).postDelayed({
                imm?.showSoftInput(target, InputMethodManager.SHOW_FORCED)
            }, 200L)
        }
    }

    @JavascriptInterface
    fun focusAndShowKeyboard(elementId: String) {
        val activity = context as? Activity ?: return
        activity.runOnUiThread {
            // Backslashes are escaped before quotes so the escapes added for quotes are not
            // doubled. For example, a'b becomes a\'b inside the single-quoted script literal.
            val escapedId = elementId.replace("\\", "\\\\").replace("'", "\\'")

            // 1. Gesamtes App-Fenster fokussieren.
            val target: View = webView ?: activity.currentFocus ?: activity.window.decorView
            target.requestFocus()
            if (target is WebView) {
                target.requestFocusFromTouch()
            }

            // 2. DOM-Input fokussieren.
            focusDomInput(escapedId)

            // 3. Android-IME direkt starten.
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT)

            // 4. Nochmal forcieren und DOM erneut fokussieren.
            Handler(Looper.getMainLooper()).postDelayed({
                // Each retry refocuses the DOM element before forcing the keyboard.
                focusDomInput(escapedId)
                imm?.showSoftInput(target, InputMethodManager.SHOW_FORCED)
            }, 250L)

            // Both delays count from the same moment, so this retry runs 400 ms after the one
            // above.
            Handler(Looper.getMainLooper()).postDelayed({
                focusDomInput(escapedId)
                imm?.showSoftInput(target, InputMethodManager.SHOW_FORCED)
            }, 650L)
        }
    }

    private fun focusDomInput(inputId: String) {
        // The script clears readonly and disabled, puts the caret at the end and fires a bubbling
        // focus event. It does nothing when no element has that id.
        val script = """
            (function(){
                var el = document.getElementById('$inputId');
                if (el) {
                    el.removeAttribute('readonly');
                    el.disabled = false;
                    el.setAttribute('inputmode', 'search');
                    el.setAttribute('autocomplete', 'off');
                    el.focus({preventScroll:true});
                    try { el.setSelectionRange(el.value.length, el.value.length); } catch(e) {}
                    el.dispatchEvent(new Event('focus', { bubbles:true }));
                }
            })();
        """.trimIndent()
        // This does nothing without a webView, and the script's result is ignored.
        webView?.evaluateJavascript(script, null)
    }

    @JavascriptInterface
    fun hideKeyboard() {
        val activity = context as? Activity ?: return
        activity.runOnUiThread {
            val target: View = webView ?: activity.currentFocus ?: activity.window.decorView
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(target.windowToken, 0)

            if (target is WebView) {
                target.clearFocus()
                // Focus is cleared, then restored to the WebView 80 ms after the keyboard is
                // hidden.
                Handler(Looper.getMainLooper()).postDelayed({ target.requestFocus() }, 80L)
            }
        }
    }

    @JavascriptInterface
    fun forceCloseApp() {
        val activity = context as? Activity ?: return
        activity.runOnUiThread {
            // finishAffinity runs only if finishAndRemoveTask throws, and finish runs only if
            // finishAffinity also throws.
            try {
                activity.finishAndRemoveTask()
            } catch (e: Exception) {
                try {
                    activity.finishAffinity()
                } catch (e: Exception) {
                    activity.finish()
                }
            }
            try {
                // The process is killed after any of the finish calls, and failures are ignored.
                android.os.Process.killProcess(android.os.Process.myPid())
            } catch (e: Exception) {
            }
        }
    }

    @JavascriptInterface
    fun exitApp() {
        forceCloseApp()
    }

    @JavascriptInterface
    fun closeApp() {
        forceCloseApp()
    }

    @JavascriptInterface
    fun finishAffinity() {
        forceCloseApp()
    }

    @JavascriptInterface
    fun finishAndRemoveTask() {
        forceCloseApp()
    }

    @JavascriptInterface
    fun goHome() {
        val activity = context as? Activity ?: return
        activity.runOnUiThread {
            try {
                val homeIntent = Intent(Intent.ACTION_MAIN)
                homeIntent.addCategory(Intent.CATEGORY_HOME)
                homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(homeIntent)
                // If launching home or removing the task throws, forceCloseApp runs instead.
                activity.finishAndRemoveTask()
            } catch (e: Exception) {
                forceCloseApp()
            }
        }
    }

    @JavascriptInterface
    fun getAppVersion(): String = "1.0"
}
