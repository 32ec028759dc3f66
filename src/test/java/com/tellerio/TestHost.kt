package com.tellerio

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.util.Log
import com.google.android.gms.measurement.AppMeasurementService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The host's part in a test: Firebase Analytics' in-process service and the main looper. */
object TestHost {

    /** Grants what Firebase Analytics needs and binds its measurement service, as the device would. */
    fun bindMeasurementService() {
        val app = RuntimeEnvironment.getApplication()
        ShadowLog.setLoggable("FA", Log.VERBOSE)
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AppMeasurementService::class.java),
            Robolectric.buildService(AppMeasurementService::class.java).create().get()
                .onBind(Intent("com.google.android.gms.measurement.START")),
        )
    }

    /** Lets the main looper run until [done] holds, for at most 10 s. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The line in which Firebase Analytics logged the app's event [name], with its parameters. */
    fun loggedEvent(name: String): String {
        var line: String? = null
        idleUntil {
            line = ShadowLog.getLogsForTag("FA").map { it.msg }
                .firstOrNull { it.startsWith("Logging event: origin=app,name=$name,") }
            line != null
        }
        return line!!
    }
}
