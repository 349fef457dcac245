package com.velvivio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import panel.PanelStandIn
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * The app's start, outside the test run: Robolectric plays Android's part, launching MainActivity
 * through create, start and resume with a network, while the panel stand-in takes the registration.
 * Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        PanelStandIn().use { panel ->
            val activity = launch()
            val webView = activity.webView
            println("screen: " + if (webView.visibility == View.VISIBLE) "panel WebView" else "error layout")
            println("loaded: ${shadowOf(webView).lastLoadedUrl}")
            println("user agent: ${webView.settings.userAgentString}")
            panel.registrations.poll(10, TimeUnit.SECONDS) ?: println("panel: no registration received")

            val window = activity.window.decorView
            val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(bitmap))
            FileOutputStream("target/app-start.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("window: target/app-start.png (${bitmap.width}x${bitmap.height})")
        }
    }
}
