/*
 * Launches MainActivity while PanelStandIn listens and checks the one device registration it
 * receives: the JSON body fields and the X-App-Type header, both of which follow the build model
 * set before launch.
 */
package com.velvivio.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import panel.PanelStandIn
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DeviceRegistrationTest {
    @Test
    fun launchRegistersTheDeviceWithThePanel() {
        PanelStandIn().use { panel ->
            ShadowBuild.setModel("AFTMM")
            Robolectric.buildActivity(MainActivity::class.java).setup()

            // poll waits up to ten seconds and returns null on timeout, so !! fails the test with
            // NullPointerException if no registration arrived.
            val registration = panel.registrations.poll(10, TimeUnit.SECONDS)!!
            assertEquals("unknown", registration.body.getString("device_id"))
            assertEquals("Fire TV App", registration.body.getString("device_type"))
            assertEquals("Android 15 (API 35)", registration.body.getString("os_version"))
            assertEquals(AppConfig.USER_AGENT_SUFFIX, registration.body.getString("app_version"))
            assertEquals("firetv-apk", registration.appType)
        }
    }
}
