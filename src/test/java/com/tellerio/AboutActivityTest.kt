/*
 * Checks the About screen under Robolectric: its version text, its link rows and what a tap on
 * them logs and opens, the back button, each outcome of the update check, and the remote download
 * flags. setUp makes HTTPS connections trust the test certificate and clears and reactivates the
 * remote config backend before every test. tearDown stops the server and puts back the JVM's
 * default socket factory. A test that wants an answer calls serve before openAbout, because the
 * screen starts its check as soon as it is set up.
 */
package com.tellerio

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The update server is a MockWebServer on 127.0.0.1:443: the test run's hosts file (see pom.xml)
 * points updates.example there, and its certificate for that name is trusted for the test.
 */
@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    /**
     * One certificate named for updates.example serves both sides: the server presents it and the
     * client is set to trust it.
     */
    private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("updates.example").build()
    /**
     * Kept so tearDown can restore the process-wide default that setUp replaces; otherwise later
     * tests would keep the test trust.
     */
    private val defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
    private var server: MockWebServer? = null

    @Before
    fun setUp() {
        TestHost.bindMeasurementService()
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory(),
        )
        // Clearing the backend and activating again returns the remote flags to their defaults for
        // each test.
        FirebaseRemoteConfig.BACKEND.clear()
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    @After
    fun tearDown() {
        // Stopping the server first frees port 443 for the next test's serve.
        server?.shutdown()
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory)
    }

    /**
     * Replaces any running server with a fresh one holding only this response, so each call starts
     * from a clean queue.
     */
    private fun serve(response: MockResponse) {
        server?.shutdown()
        server = MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            enqueue(response)
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    /**
     * The app reports code 14 and name 1.13, so a code of 15 here counts as newer and offers 1.14.
     */
    private fun versionJson(code: Int) = MockResponse().setBody(
        """{"latestVersionCode": $code, "latestVersionName": "1.14",
           "release_url": "https://updates.example/release.apk", "debug_url": "https://updates.example/debug.apk"}""",
    )

    /** Opens the screen and waits for its update check to end. */
    private fun openAbout(): AboutActivity {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val status = activity.requireViewById<TextView>(R.id.tvUpdateStatus)
        // The status leaves its checking text when the check ends either way, so this wait covers
        // success and failure alike.
        TestHost.idleUntil { status.text != activity.getString(R.string.update_checking) }
        // With a server running, the check must have requested /version.json within a second; with
        // none, there is no request to inspect.
        server?.let { assertEquals("/version.json", it.takeRequest(1, TimeUnit.SECONDS)?.path) }
        return activity
    }

    private fun AboutActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()
    private fun AboutActivity.visibility(id: Int) = requireViewById<View>(id).visibility

    /**
     * nextStartedActivity takes the oldest started intent off Robolectric's queue, so each call
     * checks the next one.
     */
    private fun assertOpened(activity: AboutActivity, url: String) {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
    }

    @Test
    fun showsVersionAndLinkRowsThatOpenTheirUrl() {
        val activity = openAbout()
        assertEquals("Version 1.13", activity.text(R.id.tvVersion))

        val links = activity.requireViewById<LinearLayout>(R.id.linksContainer)
        // Fifteen children alternate rows and one-pixel dividers. The eight rows sit at even
        // indexes 0 to 14, and the seven dividers sit at the odd indexes, each checked for height
        // 1.
        assertEquals(15, links.childCount)
        for (i in 1 until links.childCount step 2) assertEquals(1, links.getChildAt(i).layoutParams.height)
        val row = links.getChildAt(2)
        assertEquals("GitHub", row.requireViewById<TextView>(R.id.tvLinkTitle).text.toString())
        assertEquals("janedoe", row.requireViewById<TextView>(R.id.tvLinkSubtitle).text.toString())

        // A tap both logs the link's name and opens its URL with a view intent.
        row.performClick()
        assertTrue(TestHost.loggedEvent("connect_link_click").contains("link_name=GitHub"))
        assertOpened(activity, "https://github.com/janedoe")
    }

    @Test
    fun backLogsAndCloses() {
        val activity = openAbout()
        activity.requireViewById<View>(R.id.btnBack).performClick()
        assertTrue(activity.isFinishing)
        assertNotNull(TestHost.loggedEvent("back_button_click"))
    }

    @Test
    fun newerVersionOffersTheReleaseDownload() {
        serve(versionJson(15))
        val activity = openAbout()
        assertEquals("Update available: 1.14", activity.text(R.id.tvUpdateStatus))
        assertEquals(View.VISIBLE, activity.visibility(R.id.dividerDownloads))
        assertEquals(View.VISIBLE, activity.visibility(R.id.tvDownloadInstructions))
        // The debug row stays out while its remote flag keeps its default of off.
        assertEquals(0, activity.requireViewById<LinearLayout>(R.id.downloadsContainer).childCount)

        activity.requireViewById<View>(R.id.btnDownloadLatest).performClick()
        assertTrue(TestHost.loggedEvent("download_latest_version_click").contains("version_name=1.14"))
        assertOpened(activity, "https://updates.example/release.apk")
    }

    @Test
    fun remoteFlagsSwapTheReleaseButtonForTheDebugRow() {
        // Setting the backend alone changes nothing; the flags apply only after fetchAndActivate,
        // as the last test shows.
        FirebaseRemoteConfig.BACKEND["apk_config"] = """{"show_debug_apk_link": true, "show_release_apk_link": false}"""
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        serve(versionJson(15))
        val activity = openAbout()
        assertEquals(View.GONE, activity.visibility(R.id.btnDownloadLatest))
        assertEquals(View.VISIBLE, activity.visibility(R.id.tvDownloadInstructions))

        val downloads = activity.requireViewById<LinearLayout>(R.id.downloadsContainer)
        assertEquals(1, downloads.childCount)
        val title = downloads.getChildAt(0).requireViewById<TextView>(R.id.tvLinkTitle)
        assertEquals(activity.getString(R.string.download_debug_title), title.text.toString())
        assertEquals(activity.getColor(R.color.text_secondary), title.currentTextColor)

        downloads.getChildAt(0).performClick()
        assertTrue(TestHost.loggedEvent("download_debug_version_click").contains("version_name=1.14"))
        assertOpened(activity, "https://updates.example/debug.apk")
    }

    @Test
    fun sameVersionIsUpToDate() {
        // A build with another version code than the manifest's compares against its own.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .getInternalMutablePackageInfo("com.tellerio").longVersionCode = 15
        // With both codes at 15 nothing is newer, and the status still names the installed 1.13
        // rather than the server's 1.14.
        serve(versionJson(15))
        val activity = openAbout()
        assertEquals("You are up to date (1.13)", activity.text(R.id.tvUpdateStatus))
        assertEquals(View.GONE, activity.visibility(R.id.btnDownloadLatest))
        assertEquals(View.GONE, activity.visibility(R.id.dividerDownloads))
    }

    @Test
    fun brokenAnswersOrNoServerFailTheCheck() {
        // Each entry must fail the check: a server error, a body that is not JSON, JSON lacking
        // debug_url, and null for no server at all.
        val answers = listOf(
            MockResponse().setResponseCode(500),
            MockResponse().setBody("<html>not json</html>"),
            MockResponse().setBody("""{"latestVersionCode": 15, "latestVersionName": "1.14", "release_url": "x"}"""),
            null,
        )
        for (answer in answers) {
            // Clearing the server lets openAbout skip its request check in the null case, and it
            // also frees the port for serve.
            server?.shutdown()
            server = null
            if (answer != null) serve(answer)
            val activity = openAbout()
            assertEquals(activity.getString(R.string.update_check_failed), activity.text(R.id.tvUpdateStatus))
            assertEquals(View.GONE, activity.visibility(R.id.btnDownloadLatest))
            assertEquals(View.GONE, activity.visibility(R.id.dividerDownloads))
        }
    }

    @Test
    fun remoteConfigDefaultsHoldUntilActivatedAndBadValuesFallBack() {
        FirebaseRemoteConfig.BACKEND["apk_config"] = """{"show_debug_apk_link": true, "show_release_apk_link": false}"""
        // Before activation the defaults hold: the debug link is off and the release link is on.
        assertFalse(RemoteConfig.showDebugApkLink())
        assertTrue(RemoteConfig.showReleaseApkLink())

        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        assertTrue(RemoteConfig.showDebugApkLink())
        assertFalse(RemoteConfig.showReleaseApkLink())

        // A value that is not JSON falls back to those same defaults rather than keeping the last
        // good flags.
        FirebaseRemoteConfig.BACKEND["apk_config"] = "not json"
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
        assertFalse(RemoteConfig.showDebugApkLink())
        assertTrue(RemoteConfig.showReleaseApkLink())
    }
}
