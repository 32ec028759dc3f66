/*
 * At startup, initialises analytics and remote config, then registers the session tracker, which
 * logs through Analytics, on the process lifecycle.
 */
package com.tellerio

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner

class TelleRioApp : Application() {

    override fun onCreate() {
        super.onCreate()
        Analytics.init(this)
        RemoteConfig.init()
        ProcessLifecycleOwner.get().lifecycle.addObserver(AppSessionTracker())
    }
}
