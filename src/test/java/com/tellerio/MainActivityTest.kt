/*
 * Drives MainActivity's WebView handling under Robolectric by calling the WebView and Chrome
 * clients' callbacks directly. It checks how the activity blocks Shorts, recovers from load
 * errors, refreshes, shows progress, injects scripts, keeps the screen on, shows full-screen video
 * and handles back. It also checks that the about button can be tapped, dragged and removed.
 * ScriptRecordingWebView replaces every WebView's shadow so the tests can see each injected script
 * in order, and htmlShownBy tells whether a callback made the WebView show a page of the app's
 * own.
 */
package com.tellerio

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Records every script evaluated in the WebView, where Robolectric's shadow keeps only the last. */
@Implements(WebView::class)
class ScriptRecordingWebView : ShadowWebView() {
    /**
     * Scripts in the order they were evaluated; tests clear the list to see only what one step
     * adds.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Only records: the script is not run and the callback is never called.
        scripts += script
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class MainActivityTest {

    /**
     * Without a URL the activity starts on its default page; with one, the intent looks like an
     * opened VIEW link.
     */
    private fun start(url: String? = null): MainActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        if (url != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(url)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private val MainActivity.webView get() = requireViewById<WebView>(R.id.webView)
    private val MainActivity.client get() = shadowOf(webView).webViewClient
    private val MainActivity.chrome get() = shadowOf(webView).webChromeClient

    /** The HTML that [action] has the WebView show, or null when it shows none. */
    private fun MainActivity.htmlShownBy(action: () -> Unit): String? {
        val before = shadowOf(webView).lastLoadDataWithBaseURL
        action()
        // Compared by identity, so loading the same HTML twice still counts as new; if the
        // shadow's record is unchanged, the result is null.
        return shadowOf(webView).lastLoadDataWithBaseURL.takeIf { it !== before }?.data
    }

    /**
     * A minimal GET request; mainFrame false marks it as a subresource such as an image.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val error = object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * Calls onKeyDown directly with a back key-down event.
     */
    private fun back(activity: MainActivity) =
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

    @Test
    fun startUrlIsTheLinkUnlessItIsShorts() {
        val video = "https://m.youtube.com/watch?v=abc123"
        assertEquals(video, shadowOf(start(video).webView).lastLoadedUrl)
        // A Shorts link is not opened; the start falls back to the home page.
        assertEquals("https://m.youtube.com", shadowOf(start("https://m.youtube.com/shorts/xyz").webView).lastLoadedUrl)
    }

    @Test
    fun shortsAreBlockedWhereverTheyArrive() {
        val activity = start()
        // The capital S checks that Shorts are matched regardless of case.
        val shorts = "https://m.youtube.com/Shorts/xyz"

        assertEquals(Utils.ERROR_HTML, activity.htmlShownBy { activity.client.onPageStarted(activity.webView, shorts, null) })

        // false lets the WebView load an ordinary page itself; true below means the app took over
        // and showed its error page.
        assertFalse(activity.client.shouldOverrideUrlLoading(activity.webView, request("https://m.youtube.com/watch?v=1")))
        assertEquals(Utils.ERROR_HTML, activity.htmlShownBy {
            assertTrue(activity.client.shouldOverrideUrlLoading(activity.webView, request(shorts)))
        })

        // null lets the WebView fetch normally, while a Shorts request is answered with the error
        // page itself as UTF-8 HTML.
        assertNull(activity.client.shouldInterceptRequest(activity.webView, request("https://m.youtube.com/")))
        val response = activity.client.shouldInterceptRequest(activity.webView, request(shorts))!!
        assertEquals("text/html", response.mimeType)
        assertEquals("UTF-8", response.encoding)
        assertEquals(Utils.ERROR_HTML, response.data.reader(Charsets.UTF_8).readText())

        val scripts = Shadow.extract<ScriptRecordingWebView>(activity.webView).scripts
        scripts.clear()
        // Even when a Shorts page finishes, it gets the error page and none of the injected
        // scripts.
        assertEquals(Utils.ERROR_HTML, activity.htmlShownBy { activity.client.onPageFinished(activity.webView, shorts) })
        assertTrue(scripts.isEmpty())
    }

    @Test
    fun loadErrorShowsRetryPageAndBackCloses() {
        val activity = start()
        val swipeRefresh = activity.requireViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val url = "https://m.youtube.com/feed/subscriptions"

        // An error on a subresource, here an image, shows nothing and leaves pull-to-refresh
        // enabled.
        assertNull(activity.htmlShownBy {
            activity.client.onReceivedError(activity.webView, request("https://i.ytimg.com/a.jpg", mainFrame = false), error)
        })
        assertTrue(swipeRefresh.isEnabled)

        // A main-frame error shows the retry page and turns pull-to-refresh off.
        assertEquals(Utils.LOAD_ERROR_HTML, activity.htmlShownBy { activity.client.onReceivedError(activity.webView, request(url), error) })
        assertFalse(swipeRefresh.isEnabled)

        assertTrue(activity.client.shouldOverrideUrlLoading(activity.webView, request("ytx://retry")))
        assertEquals(url, shadowOf(activity.webView).lastLoadedUrl)

        // After the error and the retry, back closes the activity even though the WebView reports
        // history, and goBack is never called.
        shadowOf(activity.webView).setCanGoBack(true)
        back(activity)
        assertTrue(activity.isFinishing)
        assertEquals(0, shadowOf(activity.webView).goBackInvocations)
    }

    @Test
    fun pullToRefreshReloadsAndProgressBarFollowsTheLoad() {
        val activity = start()
        val swipeRefresh = activity.requireViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val progressBar = activity.requireViewById<ProgressBar>(R.id.progressBar)

        // What SwipeRefreshLayout does when a pull ends past its trigger: the spinner turns and
        // the listener runs (its animation needs drawing, which Robolectric does not do).
        swipeRefresh.isRefreshing = true
        // The listener is read from a private field by reflection, so this line depends on that
        // field's name.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipeRefresh) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
        // The spinner keeps turning until the page finishes, which turns it off below.
        assertTrue(swipeRefresh.isRefreshing)

        // Progress below 100 shows the bar at that value, and 100 hides it.
        activity.chrome.onProgressChanged(activity.webView, 40)
        assertEquals(View.VISIBLE, progressBar.visibility)
        assertEquals(40, progressBar.progress)
        activity.chrome.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, progressBar.visibility)

        // A page start shows the bar again, and its finish hides it.
        activity.client.onPageStarted(activity.webView, "https://m.youtube.com/", null)
        assertEquals(View.VISIBLE, progressBar.visibility)
        activity.client.onPageFinished(activity.webView, "https://m.youtube.com/")
        assertEquals(View.GONE, progressBar.visibility)
        assertFalse(swipeRefresh.isRefreshing)
    }

    @Test
    fun finishedPageGetsItsScriptsAgainLater() {
        val activity = start()
        val scripts = Shadow.extract<ScriptRecordingWebView>(activity.webView).scripts
        activity.client.onPageFinished(activity.webView, "https://m.youtube.com/")
        // A finished page gets five scripts in this order: the blocking and keep-awake scripts,
        // then three tracking scripts.
        assertEquals(
            listOf(Utils.BLOCK_JS, Utils.KEEP_AWAKE_JS, Utils.SEARCH_TRACK_JS, Utils.NAV_TRACK_JS, Utils.VIDEO_CLICK_TRACK_JS),
            scripts,
        )
        scripts.clear()
        // One second later the blocking and keep-awake scripts run again, but the tracking ones do
        // not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(Utils.BLOCK_JS, Utils.KEEP_AWAKE_JS), scripts)
        // By three seconds one more blocking script has run, this time without keep-awake.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf(Utils.BLOCK_JS, Utils.KEEP_AWAKE_JS, Utils.BLOCK_JS), scripts)

        scripts.clear()
        activity.client.onPageFinished(activity.webView, "https://m.youtube.com/")
        scripts.clear()
        // Once the activity finishes, the pending re-injections stop, and three seconds pass with
        // no script.
        activity.finish()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(scripts.isEmpty())
    }

    @Test
    fun videoPlaybackKeepsTheScreenOnUntilPause() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val bridge = shadowOf(activity.webView).getJavascriptInterface("Android")
        val playbackChanged = bridge.javaClass.getMethod("onVideoPlaybackChanged", Boolean::class.javaPrimitiveType)
        fun keepsScreenOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

        playbackChanged.invoke(bridge, true)
        // The looper is idled so anything the bridge call posts has run before the flag is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(keepsScreenOn())
        playbackChanged.invoke(bridge, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(keepsScreenOn())

        playbackChanged.invoke(bridge, true)
        shadowOf(Looper.getMainLooper()).idle()
        // Pausing clears the flag even though the page last reported playback.
        controller.pause()
        assertFalse(keepsScreenOn())
    }

    @Test
    fun fullscreenVideoCoversTheWindowUntilHiddenOrBack() {
        val activity = start()
        var hidden = 0
        // Counts how often the page is told that its custom view was hidden.
        val callback = WebChromeClient.CustomViewCallback { hidden++ }
        fun fullscreen() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0

        val video = View(activity)
        activity.chrome.onShowCustomView(video, callback)
        // The video sits in a container added to the window's decor view, and the WebView is
        // hidden beneath it.
        assertTrue(video.parent.parent === activity.window.decorView)
        assertTrue(fullscreen())
        assertEquals(View.GONE, activity.webView.visibility)

        // Hiding removes that container, restores the window and the WebView, and calls the
        // callback once.
        activity.chrome.onHideCustomView()
        assertNull(video.parent.parent)
        assertFalse(fullscreen())
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(1, hidden)

        activity.chrome.onShowCustomView(View(activity), callback)
        // Back while in full screen only leaves full screen and calls the callback again; the
        // activity stays open.
        back(activity)
        assertFalse(activity.isFinishing)
        assertFalse(fullscreen())
        assertEquals(View.VISIBLE, activity.webView.visibility)
        assertEquals(2, hidden)
    }

    @Test
    fun backGoesBackInHistoryElseCloses() {
        val activity = start()
        // Back uses the WebView's history while there is some, and closes the activity when there
        // is none.
        shadowOf(activity.webView).setCanGoBack(true)
        back(activity)
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(activity.webView).setCanGoBack(false)
        back(activity)
        assertTrue(activity.isFinishing)
    }

    /**
     * Sends one touch event straight to the view, then idles the main looper so anything the
     * handling posts has run.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun infoButtonOpensAboutOnTap() {
        val activity = start()
        val button = activity.requireViewById<View>(R.id.btnAbout)
        touch(button, MotionEvent.ACTION_DOWN, 10f, 10f)
        // A one-pixel move between down and up still counts as a tap and starts AboutActivity.
        touch(button, MotionEvent.ACTION_UP, 11f, 11f)
        assertEquals(AboutActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun infoButtonDragsSavesItsPlaceAndHidesOverTheRemoveZone() {
        val activity = start()
        val button = activity.requireViewById<View>(R.id.btnAbout)
        val removeZone = activity.requireViewById<View>(R.id.removeZone)
        val root = button.parent as View

        touch(button, MotionEvent.ACTION_DOWN, 500f, 500f)
        // A real move starts a drag and shows the remove zone.
        touch(button, MotionEvent.ACTION_MOVE, 400f, 300f)
        assertEquals(View.VISIBLE, removeZone.visibility)
        // A move far past the top-left corner is held at the parent's edge, at 0 and 0.
        touch(button, MotionEvent.ACTION_MOVE, -1000f, -1000f)
        assertEquals(0f, button.x)
        assertEquals(0f, button.y)
        // Dropping away from the remove zone hides the zone again, keeps the button and starts
        // nothing.
        touch(button, MotionEvent.ACTION_MOVE, 460f, 400f)
        touch(button, MotionEvent.ACTION_UP, 460f, 400f)
        assertEquals(View.GONE, removeZone.visibility)
        assertNull(shadowOf(activity).nextStartedActivity)

        val x = button.x
        val y = button.y
        val second = start()
        val next = second.requireViewById<View>(R.id.btnAbout)
        val nextZone = second.requireViewById<View>(R.id.removeZone)
        shadowOf(Looper.getMainLooper()).idle()
        // The place is kept as a fraction of the room the button can move in, so the new
        // activity's button matches to three decimals.
        assertEquals(x / (root.width - button.width), next.x / (root.width - next.width), 0.001f)
        assertEquals(y / (root.height - button.height), next.y / (root.height - next.height), 0.001f)
        // A nonzero x shows the button did not stay at the left edge.
        assertNotEquals(0f, next.x)

        touch(next, MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(next, MotionEvent.ACTION_MOVE, 50f, 50f)
        // These are where the button's top-left sits when it is centred on the remove zone. The
        // move adds the distance from the button's present spot to the 50 px already dragged.
        val zoneCenterX = nextZone.x + nextZone.width / 2f - next.width / 2f
        val zoneCenterY = nextZone.y + nextZone.height / 2f - next.height / 2f
        touch(next, MotionEvent.ACTION_MOVE, zoneCenterX - next.x + 50f, zoneCenterY - next.y + 50f)
        touch(next, MotionEvent.ACTION_UP, 0f, 0f)
        // Releasing with the button over the zone hides the button.
        assertEquals(View.GONE, next.visibility)
    }
}
