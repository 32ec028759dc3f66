/*
 * Checks that analytics events reach the measurement service that the host binds. It covers the
 * app_open event logged when the main screen starts, with its device, app and network details. It
 * also covers the events that come from the about button and from the page's JavaScript bridge.
 */
package com.tellerio

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {

    @Before
    fun setUp() = TestHost.bindMeasurementService()

    @Test
    fun appOpenCarriesDeviceAppAndNetwork() {
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // Marks the active network as Wi-Fi so that the event can report network_type=wifi.
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        val metrics = app.resources.displayMetrics
        val event = TestHost.loggedEvent("app_open")
        // Entries ending in = only check that the key is present, since their values depend on the
        // machine, clock and locale.
        for (param in listOf(
            "app_version_name=1.13", "app_version_code=14", "build_type=release", "os_name=Android",
            "screen_resolution=${metrics.widthPixels}x${metrics.heightPixels}", "network_type=wifi",
            "device_timezone=", "device_locale=", "device_time=", "device_model=",
        )) {
            assertTrue(param, event.contains(param))
        }
    }

    @Test
    fun mainScreenEventsReachFirebase() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.requireViewById<View>(R.id.btnAbout).performClick()
        // The page's script reaches the app through the interface named Android, so its methods
        // are called by name through reflection, as a script would call them.
        val bridge = shadowOf(activity.requireViewById<WebView>(R.id.webView)).getJavascriptInterface("Android")
        bridge.javaClass.getMethod("onSearchIconClicked").invoke(bridge)
        bridge.javaClass.getMethod("onYoutubeNavClick", String::class.java).invoke(bridge, "subscriptions")
        bridge.javaClass.getMethod("onVideoClicked", String::class.java).invoke(bridge, "abc123")
        // Runs anything the bridge calls posted to the main looper, so their events are logged
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        TestHost.loggedEvent("info_icon_click")
        TestHost.loggedEvent("search_icon_click")
        assertTrue(TestHost.loggedEvent("youtube_nav_click").contains("item=subscriptions"))
        assertTrue(TestHost.loggedEvent("video_click").contains("video_id=abc123"))
    }
}
