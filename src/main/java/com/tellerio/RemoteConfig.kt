/*
 * Reads a JSON flag set from Firebase Remote Config that controls whether the debug and release
 * APK download links are shown. `init` must run first. It sets a two-hour minimum fetch interval,
 * registers the JSON defaults, and starts an asynchronous fetch-and-activate, so early reads
 * return defaults or previously activated values.
 */
package com.tellerio

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import org.json.JSONObject

object RemoteConfig {
    private const val KEY_APK_CONFIG = "apk_config"
    private const val CACHE_EXPIRATION_SECONDS = 7200L
    private const val DEFAULT_APK_CONFIG =
        """{"show_debug_apk_link": false, "show_release_apk_link": true}"""

    private lateinit var remoteConfig: FirebaseRemoteConfig

    fun init() {
        remoteConfig = FirebaseRemoteConfig.getInstance()

        remoteConfig.setConfigSettingsAsync(
            FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(CACHE_EXPIRATION_SECONDS)
                .build(),
        )

        remoteConfig.setDefaultsAsync(mapOf(KEY_APK_CONFIG to DEFAULT_APK_CONFIG))
        remoteConfig.fetchAndActivate()
    }

    /**
     * Any failure, including malformed remote JSON, falls back to the built-in defaults. Missing
     * keys are covered by the `optBoolean` fallbacks below.
     */
    private fun getApkConfig(): JSONObject {
        return try {
            val value = remoteConfig.getString(KEY_APK_CONFIG)
            JSONObject(value)
        } catch (e: Exception) {
            JSONObject(DEFAULT_APK_CONFIG)
        }
    }

    fun showDebugApkLink(): Boolean = getApkConfig().optBoolean("show_debug_apk_link", false)

    fun showReleaseApkLink(): Boolean = getApkConfig().optBoolean("show_release_apk_link", true)
}
