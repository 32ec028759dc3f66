/*
 * Checks that sending the app to the background logs one app_session_duration event. The event's
 * length must match the time the activity spent in the foreground, split into hours, minutes and
 * seconds and given as a formatted string.
 */
package com.tellerio

import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Its own class, so its JVM holds the one process lifecycle that the test's TelleRioApp observes. */
@RunWith(RobolectricTestRunner::class)
class AppSessionTest {

    @Test
    fun goingToTheBackgroundLogsTheSessionLengthOnce() {
        // The host starts the manifest's provider, as Android would before the app's first activity.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "com.tellerio.lifecycle-process")
        TestHost.bindMeasurementService()
        // A stop with no session started must log nothing, or the count of one at the end would
        // fail.
        AppSessionTracker().onStop(ProcessLifecycleOwner.get())

        val visit = Robolectric.buildActivity(MainActivity::class.java).setup()
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds, which is the split checked below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3725))
        visit.pause().stop()
        // The process lifecycle sends its stop a little after the last activity stops, so the
        // clock moves on for it to arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val event = TestHost.loggedEvent("app_session_duration")
        for (param in listOf("duration_hours=1", "duration_minutes=2", "duration_seconds=5", "duration_formatted=01:02:05")) {
            assertTrue(param, event.contains(param))
        }
        // The extra idle second after the stop is not counted, so the value lies from 3,725,000 up
        // to just under 3,726,000.
        val ms = Regex("duration_ms=(\\d+)").find(event)!!.groupValues[1].toLong()
        assertTrue(ms in 3_725_000L until 3_726_000L)

        Analytics.logInfoIconClick()
        TestHost.loggedEvent("info_icon_click")
        // The trailing comma limits the match to this exact event name.
        assertEquals(1, ShadowLog.getLogsForTag("FA").count { it.msg.contains("name=app_session_duration,") })
    }
}
