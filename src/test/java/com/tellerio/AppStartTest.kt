/*
 * Walks the app's start path end to end. The manifest's launch intent names MainActivity, which
 * loads the mobile YouTube site. Its about button then starts AboutActivity, which shows the app
 * name and version 1.13.
 */
package com.tellerio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as its host would: the manifest's application, then its launcher activity. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startsFromTheManifestAndOpensAbout() {
        // The cast checks that the manifest's application class is TelleRioApp.
        val app = RuntimeEnvironment.getApplication() as TelleRioApp
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val webView = main.requireViewById<android.webkit.WebView>(R.id.webView)
        assertEquals("https://m.youtube.com", shadowOf(webView).lastLoadedUrl)
        println("MainActivity loads ${shadowOf(webView).lastLoadedUrl}")

        main.requireViewById<android.view.View>(R.id.btnAbout).performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, next.component!!.className)

        // Building About from the started intent runs it as that intent would deliver it.
        val about = Robolectric.buildActivity(AboutActivity::class.java, next).setup().get()
        val appName = about.requireViewById<android.widget.TextView>(R.id.tvAppName).text.toString()
        val version = about.requireViewById<android.widget.TextView>(R.id.tvVersion).text.toString()
        assertEquals(app.getString(R.string.app_name), appName)
        // Only the version number is checked, so the wording around it can change.
        assertTrue(version.contains("1.13"))
        println("AboutActivity shows $appName, $version")
    }
}
