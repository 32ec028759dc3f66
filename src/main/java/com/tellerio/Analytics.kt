/*
 * Sends Firebase Analytics events for UI clicks, session length, and an app-open snapshot of
 * device, build, locale and network details. `init` must run before any log call, because both
 * `lateinit` fields are set only there. A log call made earlier throws
 * `UninitializedPropertyAccessException`. Click methods log one named event with at most one
 * string parameter. `logAppOpen` also reads the stored context through `screenResolution` and
 * `networkType`.
 */
package com.tellerio

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object Analytics {

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var appContext: Context

    fun init(context: Context) {
        // Storing the application context means a passed Activity is not retained by this
        // singleton.
        appContext = context.applicationContext
        firebaseAnalytics = FirebaseAnalytics.getInstance(appContext)
    }

    fun logInfoIconClick() {
        firebaseAnalytics.logEvent("info_icon_click", null)
    }

    fun logBackButtonClick() {
        firebaseAnalytics.logEvent("back_button_click", null)
    }

    fun logSearchIconClick() {
        firebaseAnalytics.logEvent("search_icon_click", null)
    }

    fun logYoutubeNavClick(item: String) {
        firebaseAnalytics.logEvent("youtube_nav_click", Bundle().apply {
            putString("item", item)
        })
    }

    fun logVideoClick(videoId: String) {
        firebaseAnalytics.logEvent("video_click", Bundle().apply {
            putString("video_id", videoId)
        })
    }

    fun logDownloadLatestVersionClick(versionName: String) {
        firebaseAnalytics.logEvent("download_latest_version_click", Bundle().apply {
            putString("version_name", versionName)
        })
    }

    fun logDownloadDebugVersionClick(versionName: String) {
        firebaseAnalytics.logEvent("download_debug_version_click", Bundle().apply {
            putString("version_name", versionName)
        })
    }

    fun logConnectLinkClick(linkName: String) {
        firebaseAnalytics.logEvent("connect_link_click", Bundle().apply {
            putString("link_name", linkName)
        })
    }

    /**
     * Integer division drops milliseconds and splits the rest into whole units. For example,
     * 3725400 ms becomes 3725 s, which is 1 h, 2 min and 5 s, logged as "01:02:05". Hours above 99
     * print with more digits, since %02d is only a minimum width.
     */
    fun logAppSessionDuration(durationMs: Long) {
        val hours = durationMs / 1000 / 3600
        val minutes = durationMs / 1000 % 3600 / 60
        val seconds = durationMs / 1000 % 60

        firebaseAnalytics.logEvent("app_session_duration", Bundle().apply {
            putLong("duration_ms", durationMs)
            putLong("duration_hours", hours)
            putLong("duration_minutes", minutes)
            putLong("duration_seconds", seconds)
            putString(
                "duration_formatted",
                String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds),
            )
        })
    }

    fun logAppOpen() {
        firebaseAnalytics.logEvent("app_open", Bundle().apply {
            putString("device_model", Build.MODEL)
            putString("device_manufacturer", Build.MANUFACTURER)
            putString("device_brand", Build.BRAND)
            putString("app_version_name", BuildConfig.VERSION_NAME)
            // The version code is widened to Long so it can be stored with `putLong`.
            putLong("app_version_code", BuildConfig.VERSION_CODE.toLong())
            putString("build_type", BuildConfig.BUILD_TYPE)
            putString("os_name", "Android")
            putString("os_version", Build.VERSION.RELEASE)
            putInt("os_sdk_int", Build.VERSION.SDK_INT)
            // The time is formatted in the default time zone with a numeric offset such as +0530.
            // `Locale.US` keeps the digits ASCII regardless of the device locale.
            putString(
                "device_time",
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
                    .format(System.currentTimeMillis()),
            )
            putString("device_timezone", TimeZone.getDefault().id)
            putString("device_locale", Locale.getDefault().toLanguageTag())
            putString("screen_resolution", screenResolution())
            putString("network_type", networkType())
        })
    }

    /**
     * The result is width before height in current display pixels, for example "1080x2400".
     */
    private fun screenResolution(): String {
        val metrics = appContext.resources.displayMetrics
        return "${metrics.widthPixels}x${metrics.heightPixels}"
    }

    /**
     * Returns "unknown" if no `ConnectivityManager` is available, and "none" if there is no active
     * network or it has no capabilities. Otherwise transports are tested in order (wifi, cellular,
     * then ethernet), so a network reporting both wifi and cellular counts as "wifi". Anything
     * else becomes "other".
     */
    private fun networkType(): String {
        val connectivityManager = appContext
            .getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "unknown"

        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?: return "none"

        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }
}
