/*
 * Times each foreground period of the process on the monotonic elapsed-realtime clock and reports
 * it to Analytics on stop.
 */
package com.tellerio

import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

internal class AppSessionTracker : DefaultLifecycleObserver {

    private var sessionStartElapsedMs = 0L

    override fun onStart(owner: LifecycleOwner) {
        sessionStartElapsedMs = SystemClock.elapsedRealtime()
    }

    override fun onStop(owner: LifecycleOwner) {
        // Zero means no session is open, so a stop without a start logs nothing. Resetting after
        // logging prevents a repeated report.
        if (sessionStartElapsedMs == 0L) return

        val durationMs = SystemClock.elapsedRealtime() - sessionStartElapsedMs
        Analytics.logAppSessionDuration(durationMs)
        sessionStartElapsedMs = 0L
    }
}
