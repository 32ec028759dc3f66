/*
 * Runs a single WebView screen that opens the launching intent's URL or Utils.YOUTUBE_HOME, and
 * keeps any URL that Utils.isShortsUrl matches from showing by putting Utils.ERROR_HTML in its
 * place at four points: request interception, URL override, page start and page finish. After
 * every other page finishes, scripts from Utils are injected, and the VideoPlaybackInterface
 * bridge carries their calls back to Analytics and to the keep-screen-on flag. A failed main-frame
 * load records failedUrl, which later drives retry and back handling. A draggable about button
 * stores its position as fractions of the free space, and dropping it on a remove zone hides it.
 */
package com.tellerio

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.tellerio.databinding.ActivityMainBinding
import java.nio.charset.StandardCharsets

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * customView, customViewCallback and fullscreenContainer are set together in onShowCustomView
     * and cleared together in hideCustomView. customView being non-null is the test for
     * "fullscreen video is showing".
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    private var failedUrl: String? = null
    private var fullscreenContainer: FrameLayout? = null

    companion object {
        /**
         * The two keys hold the button position as fractions from 0 to 1 of the free width and
         * height, not as pixels, so the position survives a change of screen size.
         */
        private const val PREFS_NAME = "ytx_prefs"
        private const val KEY_FAB_X_FRACTION = "fab_x_fraction"
        private const val KEY_FAB_Y_FRACTION = "fab_y_fraction"
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        Analytics.logAppOpen()

        val swipeRefresh = binding.swipeRefresh
        swipeRefresh.setColorSchemeResources(R.color.youtube_red)
        swipeRefresh.setProgressBackgroundColorSchemeResource(android.R.color.black) // Make the background black
        // The refresh listener reloads the page, and hideProgress stops the spinner when loading
        // ends. A main-frame error disables swipe refresh until the next page starts.
        swipeRefresh.setOnRefreshListener {
            binding.webView.reload()
        }

        setupWebView()
        setupDraggableAboutButton()

        val url = intent?.data?.toString()
        // A missing intent URL, or a deep link that Utils.isShortsUrl matches, falls back to the
        // home URL, so a blocked page is never the first load.
        binding.webView.loadUrl(if (url == null || Utils.isShortsUrl(url)) Utils.YOUTUBE_HOME else url)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies have to be enabled for each WebView separately, which is why the
            // WebView is passed here.
            setAcceptThirdPartyCookies(binding.webView, true)
        }

        // Scripts reach the bridge object under the name "Android". It must be added before the
        // first loadUrl in onCreate so that it exists on the first page.
        binding.webView.addJavascriptInterface(VideoPlaybackInterface(), "Android")

        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            cacheMode = WebSettings.LOAD_DEFAULT
            // Media may start without a tap, and playback state reaches the app only through the
            // bridge.
            mediaPlaybackRequiresUserGesture = false
            saveFormData = true
        }

        binding.webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Enable SwipeRefresh at start of page load
                binding.swipeRefresh.isEnabled = true

                // Clear failedUrl if we are loading a new page that isn't a blank/error page
                if (url != null && url != "about:blank" && !url.startsWith("data:")) {
                    failedUrl = null
                }
                showProgress()
                // onPageStarted checks the raw URL, while the override and intercept paths
                // lowercase theirs first.
                if (Utils.isShortsUrl(url)) {
                    view.stopLoading()
                    loadHtml(view, Utils.ERROR_HTML)
                }
            }

            override fun onPageFinished(view: WebView, url: String?) {
                super.onPageFinished(view, url)
                hideProgress()
                if (Utils.isShortsUrl(url)) {
                    loadHtml(view, Utils.ERROR_HTML)
                } else {
                    // Injection runs on each finished page that is not blocked. The block and
                    // keep-awake scripts also repeat on timers, because the page may add content
                    // after load.
                    injectBlockJs()
                    injectKeepAwakeJs()
                    injectSearchTrackJs()
                    injectNavTrackJs()
                    injectVideoClickTrackJs()
                }
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Errors from subresources such as images are ignored. Only a failed main document
                // replaces the page.
                if (request.isForMainFrame) {
                    hideProgress()
                    binding.swipeRefresh.isEnabled = false
                    failedUrl = request.url.toString()
                    loadHtml(view, Utils.LOAD_ERROR_HTML)
                }
            }

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // The URL is lowercased before matching, so mixed-case variants of a blocked URL
                // are still caught. The stub response is served in place of the network fetch.
                val url = request.url.toString().lowercase()
                if (Utils.isShortsUrl(url)) {
                    return WebResourceResponse(
                        "text/html",
                        "UTF-8",
                        Utils.ERROR_HTML.byteInputStream(StandardCharsets.UTF_8)
                    )
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString().lowercase()
                if (url == "ytx://retry") {
                    failedUrl?.let { view.loadUrl(it) } ?: view.reload()
                    return true
                }
                if (Utils.isShortsUrl(url)) {
                    loadHtml(view, Utils.ERROR_HTML)
                    return true
                }
                // Returning false lets the WebView load every other URL itself.
                return false
            }
        }

        binding.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Progress below 100 shows the bar with that value, and 100 hides it. showProgress
                // and hideProgress also switch the bar on page start and finish.
                if (newProgress < 100) {
                    binding.progressBar.apply {
                        visibility = View.VISIBLE
                        progress = newProgress
                    }
                } else {
                    binding.progressBar.visibility = View.GONE
                }
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // If a fullscreen view is already showing, a new request only tears down the
                // current one and does not show the new view.
                if (customView != null) {
                    hideCustomView()
                    return
                }
                customView = view
                customViewCallback = callback
                fullscreenContainer = FrameLayout(this@MainActivity).apply {
                    addView(view, ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    ))
                }
                (window.decorView as FrameLayout).addView(
                    fullscreenContainer,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
                binding.webView.visibility = View.GONE
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }

            override fun onHideCustomView() {
                hideCustomView()
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // Returning true marks every console message as handled, so the WebView does not
                // log page console output.
                return true
            }
        }
    }

    private fun loadHtml(webView: WebView, html: String) {
        // A null base URL and null history URL mean these pages have no origin of their own. The
        // callbacks above recognise them by their about:blank or data: URL.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupDraggableAboutButton() {
        val fab = binding.btnAbout
        val removeZone = binding.removeZone
        val rootLayout = binding.root
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Movement must exceed the system touch slop on either axis before a press becomes a drag.
        // Smaller jitter still counts as a tap.
        val touchSlop = ViewConfiguration.get(this).scaledTouchSlop

        // These locals are captured by the touch listener and shared across the events of one
        // gesture. ACTION_DOWN resets them.
        var downRawX = 0f
        var downRawY = 0f
        var downViewX = 0f
        var downViewY = 0f
        var isDragging = false
        var isOverRemoveZone = false

        fab.setOnClickListener {
            Analytics.logInfoIconClick()
            startActivity(Intent(this, AboutActivity::class.java))
        }
        // The listener returns true for every event, so the button's own click handling never
        // runs. A tap reaches the click listener only through performClick on ACTION_UP.
        fab.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downRawX = event.rawX
                    downRawY = event.rawY
                    downViewX = view.x
                    downViewY = view.y
                    isDragging = false
                    isOverRemoveZone = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downRawX
                    val dy = event.rawY - downRawY

                    if (!isDragging && (kotlin.math.abs(dx) > touchSlop || kotlin.math.abs(dy) > touchSlop)) {
                        isDragging = true
                        removeZone.visibility = View.VISIBLE
                    }

                    if (isDragging) {
                        // The button is clamped inside the root layout. For example, with root
                        // width 1080 and button width 160, x stays between 0 and 920.
                        // coerceAtLeast(0f) keeps the range valid when the button is wider than
                        // the root.
                        val maxX = (rootLayout.width - view.width).toFloat().coerceAtLeast(0f)
                        val maxY = (rootLayout.height - view.height).toFloat().coerceAtLeast(0f)
                        view.x = (downViewX + dx).coerceIn(0f, maxX)
                        view.y = (downViewY + dy).coerceIn(0f, maxY)

                        val overZone = isOverlappingRemoveZone(view, removeZone)
                        // The scale animation and tint change run only when the over-zone state
                        // flips, not on every move event.
                        if (overZone != isOverRemoveZone) {
                            isOverRemoveZone = overZone
                            removeZone.animate()
                                .scaleX(if (overZone) 1.2f else 1.0f)
                                .scaleY(if (overZone) 1.2f else 1.0f)
                                .setDuration(120)
                                .start()
                            removeZone.background.setTint(
                                getColor(if (overZone) R.color.youtube_red else R.color.fab_bg)
                            )
                        }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (isDragging) {
                        removeZone.visibility = View.GONE
                        removeZone.scaleX = 1f
                        removeZone.scaleY = 1f
                        // Dropping on the zone hides the button, and its position is not saved.
                        // Any other drop stores the new position.
                        if (isOverRemoveZone) {
                            view.visibility = View.GONE
                            isAboutButtonHidden = true
                        } else {
                            saveAboutButtonPosition(prefs, view, rootLayout)
                        }
                    } else {
                        view.performClick()
                    }
                }
                // A cancelled gesture hides the zone and resets its scale, but leaves the button
                // where it was last dragged and saves nothing.
                MotionEvent.ACTION_CANCEL -> {
                    removeZone.visibility = View.GONE
                    removeZone.scaleX = 1f
                    removeZone.scaleY = 1f
                }
            }
            true
        }

        // Posting defers the restore until after layout, when the root and button widths are known
        // and the free space is not zero.
        fab.post {
            restoreAboutButtonPosition(prefs, fab, rootLayout)
        }
    }

    private fun isOverlappingRemoveZone(fab: View, removeZone: View): Boolean {
        val fabCenterX = fab.x + fab.width / 2f
        val fabCenterY = fab.y + fab.height / 2f
        val zoneCenterX = removeZone.x + removeZone.width / 2f
        val zoneCenterY = removeZone.y + removeZone.height / 2f
        // The button counts as over the zone when the distance between their centres is less than
        // the zone's width. With a zone width of 120, centres 100 px apart overlap and 130 px
        // apart do not.
        return Math.hypot((fabCenterX - zoneCenterX).toDouble(), (fabCenterY - zoneCenterY).toDouble()) < removeZone.width
    }

    private fun saveAboutButtonPosition(prefs: android.content.SharedPreferences, fab: View, rootLayout: View) {
        // The free space is at least 1, so the division below cannot divide by zero. For example,
        // root width 1080 and button width 160 give 920 free pixels, and x = 460 is stored as 0.5.
        val maxX = (rootLayout.width - fab.width).toFloat().coerceAtLeast(1f)
        val maxY = (rootLayout.height - fab.height).toFloat().coerceAtLeast(1f)
        prefs.edit()
            .putFloat(KEY_FAB_X_FRACTION, (fab.x / maxX).coerceIn(0f, 1f))
            .putFloat(KEY_FAB_Y_FRACTION, (fab.y / maxY).coerceIn(0f, 1f))
            .apply()
    }

    private fun restoreAboutButtonPosition(prefs: android.content.SharedPreferences, fab: View, rootLayout: View) {
        // Nothing is restored until a position has been saved once. Only the X key is checked,
        // because both keys are written together.
        if (!prefs.contains(KEY_FAB_X_FRACTION)) return
        val maxX = (rootLayout.width - fab.width).toFloat().coerceAtLeast(0f)
        val maxY = (rootLayout.height - fab.height).toFloat().coerceAtLeast(0f)
        // The stored fraction is scaled back to the current free space. For example, 0.5 with 1760
        // free pixels gives x = 880.
        fab.x = prefs.getFloat(KEY_FAB_X_FRACTION, 0f) * maxX
        fab.y = prefs.getFloat(KEY_FAB_Y_FRACTION, 0f) * maxY
    }

    private var isAboutButtonHidden = false

    private fun showProgress() {
        binding.progressBar.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        binding.progressBar.visibility = View.GONE
        // Clearing isRefreshing stops the pull-to-refresh spinner as well as hiding the progress
        // bar.
        binding.swipeRefresh.isRefreshing = false
    }

    private fun injectBlockJs() {
        binding.webView.evaluateJavascript(Utils.BLOCK_JS, null)
        // The delayed runs at 1 s and 3 s check isFinishing and isDestroyed, because onDestroy
        // destroys the WebView and a queued call could otherwise reach it.
        binding.webView.postDelayed({
            if (!isFinishing && !isDestroyed) binding.webView.evaluateJavascript(Utils.BLOCK_JS, null)
        }, 1000)
        binding.webView.postDelayed({
            if (!isFinishing && !isDestroyed) binding.webView.evaluateJavascript(Utils.BLOCK_JS, null)
        }, 3000)
    }

    private fun injectKeepAwakeJs() {
        binding.webView.evaluateJavascript(Utils.KEEP_AWAKE_JS, null)
        binding.webView.postDelayed({
            if (!isFinishing && !isDestroyed) binding.webView.evaluateJavascript(Utils.KEEP_AWAKE_JS, null)
        }, 1000)
    }

    private fun injectSearchTrackJs() {
        binding.webView.evaluateJavascript(Utils.SEARCH_TRACK_JS, null)
    }

    private fun injectNavTrackJs() {
        binding.webView.evaluateJavascript(Utils.NAV_TRACK_JS, null)
    }

    private fun injectVideoClickTrackJs() {
        binding.webView.evaluateJavascript(Utils.VIDEO_CLICK_TRACK_JS, null)
    }

    // Bridge for JavaScript callbacks
    private inner class VideoPlaybackInterface {
        /**
         * Bridge methods are called on a WebView thread, not the main thread, so each one hops to
         * the UI thread before touching the window or Analytics.
         */
        @JavascriptInterface
        fun onVideoPlaybackChanged(isPlaying: Boolean) {
            runOnUiThread { setKeepScreenOn(isPlaying) }
        }

        @JavascriptInterface
        fun onSearchIconClicked() {
            runOnUiThread { Analytics.logSearchIconClick() }
        }

        @JavascriptInterface
        fun onYoutubeNavClick(item: String) {
            runOnUiThread { Analytics.logYoutubeNavClick(item) }
        }

        @JavascriptInterface
        fun onVideoClicked(videoId: String) {
            runOnUiThread { Analytics.logVideoClick(videoId) }
        }
    }

    private fun setKeepScreenOn(keepOn: Boolean) {
        if (keepOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is handled here and routed through onBackPressed, so the custom handling in
        // handleBackPress applies whichever path delivers the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!handleBackPress()) {
            super.onBackPressed()
        }
    }

    /**
     * The order matters. Leaving fullscreen comes first, then an error page closes the activity
     * instead of going back into the failed history, and only then is WebView history used. false
     * falls back to the default behaviour.
     */
    private fun handleBackPress(): Boolean {
        return when {
            customView != null -> { hideCustomView(); true }
            failedUrl != null -> { finish(); true }
            binding.webView.canGoBack() -> { binding.webView.goBack(); true }
            else -> false
        }
    }

    private fun hideCustomView() {
        // Returns early when no fullscreen view is showing, so the WebChromeClient callback and
        // the Back key can both call this safely.
        if (customView == null) return
        (window.decorView as FrameLayout).removeView(fullscreenContainer)
        fullscreenContainer = null
        binding.webView.visibility = View.VISIBLE
        // The callback tells the WebView that the fullscreen view is gone so that it can restore
        // inline playback.
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        customView = null
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onResume() {
        super.onResume()
        binding.webView.onResume()
    }
    override fun onPause() {
        super.onPause()
        binding.webView.onPause()
        // Pausing always clears keep-screen-on, because playback callbacks cannot arrive while
        // paused. Flushing saves cookies to disk before the process may be killed.
        setKeepScreenOn(false)
        CookieManager.getInstance().flush()
    }
    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy, and the delayed injections check
        // isDestroyed for this reason.
        binding.webView.destroy()
        CookieManager.getInstance().flush()
        super.onDestroy()
    }
}
