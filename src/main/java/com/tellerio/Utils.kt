/*
 * Holds fixed content for an app that displays the mobile YouTube site: a home address, a Shorts
 * URL check, two full HTML pages and JavaScript snippets meant to run inside a loaded page. The
 * snippets report clicks and playback state by calling methods on a page-global object named
 * Android. Each of those calls sits inside try/catch, so a missing bridge is ignored. The snippets
 * keep their state in the page itself, on window flags and element data attributes. Because of
 * that, evaluating one twice in the same document does not add a second set of listeners.
 */
package com.tellerio

/**
 * BLOCK_JS re-runs its hide pass on every evaluation and on each DOM mutation. Its style element
 * (found by id _sb), its MutationObserver (window._sbObs) and its capture-phase click handler
 * (window._sbClick) are each installed once per document. _sbReplace stamps data-sb="1" on an
 * element before swapping it for a grey placeholder, so later passes skip it. It leaves masthead,
 * guide, navigation and tab elements in place; those are handled by the display:none passes
 * instead. The click handler sends any tap on a link whose resolved href contains /shorts to the
 * home page.
 */
object Utils {
    /**
     * ERROR_HTML's Back to Home link and BLOCK_JS's redirect both write this same address as
     * literal text. Changing this constant alone therefore does not change them.
     */
    const val YOUTUBE_HOME = "https://m.youtube.com"

    fun isShortsUrl(url: String?): Boolean {
        return url?.lowercase()?.contains("/shorts") == true
    }

    val LOAD_ERROR_HTML = """
<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <style>
        body {
            font-family: Arial, sans-serif;
            display: flex;
            justify-content: center;
            align-items: center;
            height: 100vh;
            margin: 0;
            background: #0f0f0f;
            color: #fff;
            text-align: center;
        }
        .c { padding: 30px; max-width: 400px; }
        h1 { color: #ff0000; font-size: 24px; margin-bottom: 10px; }
        p { color: #aaa; font-size: 16px; line-height: 1.5; }
        .i { font-size: 64px; margin-bottom: 20px; }
        .b {
            display: inline-block;
            margin-top: 20px;
            padding: 12px 24px;
            background: #ff0000;
            color: #fff;
            text-decoration: none;
            border-radius: 20px;
            font-size: 14px;
        }
    </style>
</head>
<body>
    <div class="c">
        <div class="i">&#9888;</div>
        <h1>Can not load the page</h1>
        <p>Please check your internet connection and try again.</p>
        <a class="b" href="ytx://retry">Retry</a>
    </div>
</body>
</html>
    """.trimIndent()

        /**
         * A page for blocked Shorts, styled with the same embedded CSS as LOAD_ERROR_HTML, so a
         * visual change has to be made in both strings. Its Back to Home link is an ordinary https
         * link rather than the ytx scheme, so a tap is a normal navigation to the home page. The
         * same trimIndent reasoning applies: its column-0 lines keep the markup's own indentation.
         */
        val ERROR_HTML = """
<!DOCTYPE html>
<html>
<head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <style>
        body {
            font-family: Arial, sans-serif;
            display: flex;
            justify-content: center;
            align-items: center;
            height: 100vh;
            margin: 0;
            background: #0f0f0f;
            color: #fff;
            text-align: center;
        }
        .c { padding: 30px; max-width: 400px; }
        h1 { color: #ff0000; font-size: 24px; margin-bottom: 10px; }
        p { color: #aaa; font-size: 16px; line-height: 1.5; }
        .i { font-size: 64px; margin-bottom: 20px; }
        .b {
            display: inline-block;
            margin-top: 20px;
            padding: 12px 24px;
            background: #ff0000;
            color: #fff;
            text-decoration: none;
            border-radius: 20px;
            font-size: 14px;
        }
    </style>
</head>
<body>
    <div class="c">
        <div class="i">&#128683;</div>
        <h1>Shorts Blocked!</h1>
        <p>YouTube Shorts are blocked to help you stay productive and focused.</p>
        <p style="font-size:13px;color:#666;margin-top:15px;">Stay focused. Do something productive instead!</p>
        <a class="b" href="https://m.youtube.com">Back to Home</a>
    </div>
</body>
</html>
    """.trimIndent()

    // Reports taps on the main navigation entries to the Android bridge.
    val NAV_TRACK_JS = """
(function() {
    if (window._sbNavTrack) return;
    window._sbNavTrack = true;

    var mapping = {
        'home': 'home',
        'shorts': 'shorts',
        'subscriptions': 'subscriptions',
        'you': 'you',
        'settings': 'settings',
        'sign in': 'sign_in',
        'sign out': 'sign_out'
    };

    document.addEventListener('click', function(ev) {
        var el = ev.target;
        if (!el || !el.closest) return;
        var item = el.closest('[role="tab"],ytm-pivot-bar-item-renderer,a,button,[role="button"]');
        if (!item) return;
        var label = (item.getAttribute('aria-label') || item.textContent || '').trim().toLowerCase();
        if (Object.prototype.hasOwnProperty.call(mapping, label)) {
            try { Android.onYoutubeNavClick(mapping[label]); } catch(ex) {}
        }
    }, true);
})();
""".trimIndent()

    /**
     * Runs in the capture phase (the true argument), so it sees a click before page handlers that
     * might stop it. closest tests the tapped element and then its ancestors. So tapping the icon
     * inside a button labelled "Search YouTube" under header still matches via *="search" i, a
     * case-insensitive substring test. The last selector matches only links whose raw href starts
     * with /results; absolute hrefs do not match it. The bridge call takes no argument, so which
     * selector matched is not passed on.
     */
    val SEARCH_TRACK_JS = """
(function() {
    if (window._sbSearchTrack) return;
    window._sbSearchTrack = true;
    document.addEventListener('click', function(ev) {
        var el = ev.target;
        if (!el || !el.closest) return;
        var match = el.closest(
            'header [aria-label*="search" i],' +
            'ytm-mobile-topbar-renderer [aria-label*="search" i],' +
            '[id*="search-icon" i],' +
            'a[href^="/results"]'
        );
        if (match) {
            try { Android.onSearchIconClicked(); } catch(ex) {}
        }
    }, true);
})();
""".trimIndent()

    /**
     * Reports a tap on any link whose raw href contains /watch, again in the capture phase, unless
     * that href also contains /shorts. The video id is whatever follows v= up to the next &, taken
     * from the attribute text without URL decoding. For example, /watch?v=abc123&t=10s gives
     * abc123 and /watch?list=x&v=q9 gives q9. A /watch link with no v parameter still calls
     * onVideoClicked, passing an empty string.
     */
    val VIDEO_CLICK_TRACK_JS = """
(function() {
    if (window._sbVideoClickTrack) return;
    window._sbVideoClickTrack = true;
    document.addEventListener('click', function(ev) {
        var el = ev.target;
        if (!el || !el.closest) return;
        var link = el.closest('a[href*="/watch"]');
        if (!link) return;
        var href = link.getAttribute('href') || '';
        if (href.indexOf('/shorts') !== -1) return;
        var match = href.match(/[?&]v=([^&]+)/);
        var videoId = match ? match[1] : '';
        try { Android.onVideoClicked(videoId); } catch(ex) {}
    }, true);
})();
""".trimIndent()

    // Tells the Android bridge whether any video is currently playing.
    val KEEP_AWAKE_JS = """
(function() {
    if (window._sbAwake) return;
    window._sbAwake = true;

    function isPlaying(v) {
        return !!(v && !v.paused && !v.ended && v.readyState > 2);
    }

    function report() {
        var playing = false;
        document.querySelectorAll('video').forEach(function(v) {
            if (isPlaying(v)) playing = true;
        });
        try { Android.onVideoPlaybackChanged(playing); } catch(ex) {}
    }

    function attach(v) {
        if (v.dataset.sbv) return;
        v.dataset.sbv = '1';
        ['play', 'playing', 'pause', 'ended', 'waiting', 'emptied'].forEach(function(ev) {
            v.addEventListener(ev, report);
        });
    }

    function scan() {
        document.querySelectorAll('video').forEach(attach);
    }

    scan();
    report();

    try {
        var obs = new MutationObserver(function() { scan(); report(); });
        obs.observe(document.body, { childList: true, subtree: true });
    } catch(ex) {}

    setInterval(report, 2000);
})();
""".trimIndent()

    // Hides or replaces Shorts content on the page and redirects clicks on Shorts links to the home page.
    val BLOCK_JS = """
(function() {
    if (!document.getElementById('_sb')) {
        var st = document.createElement('style');
        st.id = '_sb';
        st.textContent = 'ytm-reel-shelf-renderer{display:none!important;}' +
            'ytm-rich-section-renderer{display:none!important;}' +
            'ytd-reel-shelf-renderer{display:none!important;}' +
            'ytd-rich-section-renderer{display:none!important;}' +
            'ytd-rich-shelf-renderer[is-shorts]{display:none!important;}' +
            'ytd-mini-guide-entry-renderer:has(a[href*="shorts"]){display:none!important;}' +
            'ytd-guide-entry-renderer:has(a[href*="shorts"]){display:none!important;}' +
            'ytd-mini-guide-entry-renderer a[href*="shorts"]{display:none!important;}' +
            'ytd-guide-entry-renderer a[href*="shorts"]{display:none!important;}' +
            'ytd-tab-shape[aria-label*="shorts" i]{display:none!important;}' +
            'yt-tab-shape[aria-label*="shorts" i]{display:none!important;}' +
            'ytm-billboard-renderer{display:none!important;}' +
            'ytm-player-cta-renderer{display:none!important;}' +
            'ytm-confirmation-popup-renderer{display:none!important;}' +
            '[href*="intent://youtube"]{display:none!important;}' +
            'a[href*="youtube.com/app"]{display:none!important;}';
        document.head.appendChild(st);
    }

    function _sbReplace(e) {
        if (!e || !e.parentNode || e.dataset.sb) return;
        var tag = e.tagName.toLowerCase();
        if (e.closest('ytd-masthead') || e.closest('ytd-mini-guide') ||
            e.closest('[role="navigation"]') || e.closest('ytm-mini-guide') ||
            e.closest('#guide') || e.closest('#navigation') ||
            e.closest('ytd-mini-guide-entry-renderer') ||
            e.closest('ytd-guide-entry-renderer') ||
            (tag === 'a' && (e.getAttribute('href') || '').indexOf('shorts') !== -1) ||
            e.getAttribute('role') === 'tab') return;
        e.dataset.sb = '1';
        var m = document.createElement('div');
        var compact = e.closest('ytd-item-section-renderer') && e.offsetWidth < 400;
        m.style.cssText = compact
            ? 'display:flex;align-items:center;justify-content:center;min-height:120px;text-align:center;color:#aaa;font-size:13px;background:#212121;border-radius:12px;'
            : 'padding:32px 16px;text-align:center;color:#aaa;font-size:15px;background:#212121;border-radius:12px;margin:8px 16px;';
        m.textContent = 'This content is YouTube Shorts and has been blocked.';
        e.parentNode.replaceChild(m, e);
    }

    function _sbHide() {
        var s = 'shorts';

        try {
            document.querySelectorAll('ytd-mini-guide-entry-renderer,ytd-guide-entry-renderer,ytm-mini-guide-entry-renderer,[role="navigation"] a,[role="navigation"] button,nav a,footer a').forEach(function(e) {
                var h = e.getAttribute('href') || '';
                var t = e.textContent.trim().toLowerCase();
                if (t === s || h.indexOf('/shorts') !== -1 || h.indexOf('shorts') !== -1)
                    e.style.setProperty('display', 'none', 'important');
            });
        } catch(ex) {}

        try {
            document.querySelectorAll('[role="tab"]').forEach(function(e) {
                if (e.textContent.trim().toLowerCase() === s)
                    e.style.setProperty('display', 'none', 'important');
            });
        } catch(ex) {}

        try {
            document.querySelectorAll('a[href*="/shorts"],a[href*="shorts"]').forEach(function(e) {
                if (!e.closest('ytd-video-renderer') && !e.closest('ytd-grid-video-renderer') &&
                    !e.closest('ytd-playlist-video-renderer') && !e.closest('nav') &&
                    !e.closest('footer') && !e.closest('[role="navigation"]'))
                    e.style.setProperty('display', 'none', 'important');
            });
        } catch(ex) {}

        try {
            document.querySelectorAll('ytd-pivot-button-renderer,yt-chip-cloud-chip-renderer,yt-chip-cloud-chip-renderer-shape-wiz').forEach(function(e) {
                if (e.textContent.toLowerCase().indexOf(s) !== -1)
                    e.style.setProperty('display', 'none', 'important');
            });
        } catch(ex) {}

        try {
            document.querySelectorAll('ytm-pivot-bar-item-renderer,tp-yt-paper-tab,ytm-guide-entry-renderer,ytd-guide-entry-renderer,yt-tab-shape-wiz').forEach(function(e) {
                if (e.textContent.trim().toLowerCase() === s)
                    e.style.setProperty('display', 'none', 'important');
            });
        } catch(ex) {}

        try {
            document.querySelectorAll('ytm-reel-shelf-renderer,ytm-rich-section-renderer,ytd-reel-shelf-renderer,ytd-rich-section-renderer,ytd-rich-shelf-renderer[is-shorts],ytd-reel-item-renderer,ytd-shelf-renderer').forEach(function(e) {
                if (e.textContent.toLowerCase().indexOf(s) !== -1) _sbReplace(e);
            });
        } catch(ex) {}

        try {
            document.querySelectorAll('ytd-video-renderer,ytd-compact-video-renderer,ytd-grid-video-renderer,ytd-playlist-video-renderer').forEach(function(e) {
                if (e.dataset.sb) return;
                var a = e.querySelector('a[href*="/shorts"],a[href*="shorts"]');
                if (a) { _sbReplace(e); return; }
                var children = e.querySelectorAll('[class*="shorts" i],[id*="shorts" i]');
                if (children.length > 0) { _sbReplace(e); }
            });
        } catch(ex) {}

    try {
        document.querySelectorAll('[class*="shorts" i],[id*="shorts" i]').forEach(function(e) {
            if (!e.dataset.sb && e.offsetHeight > 50 &&
                !e.closest('ytd-masthead') && !e.closest('ytd-mini-guide') &&
                !e.closest('[role="navigation"]') && !e.closest('ytm-mini-guide') &&
                !e.closest('#guide') && !e.closest('#navigation'))
                _sbReplace(e);
        });
    } catch(ex) {}

    try {
        document.querySelectorAll('a,button').forEach(function(e) {
            var t = e.textContent.trim().toLowerCase();
            if (t === 'open app' || t === 'open in app' || t === 'view in app')
                e.style.setProperty('display', 'none', 'important');
        });
    } catch(ex) {}
    }

    _sbHide();

    if (!window._sbObs) {
        window._sbObs = true;
        try {
            var obs = new MutationObserver(function() { _sbHide(); });
            obs.observe(document.body, { childList: true, subtree: true });
        } catch(ex) {}
    }

    if (window._sbClick) return;
    window._sbClick = true;
    try {
        document.addEventListener('click', function(ev) {
            var t = ev.target;
            if (t.closest && t.closest('[data-sb="1"]')) {
                ev.preventDefault();
                ev.stopPropagation();
                ev.stopImmediatePropagation();
                return;
            }
            var a = t;
            while (a && a.tagName !== 'A') { a = a.parentElement; }
            if (a && a.href && a.href.indexOf('/shorts') !== -1) {
                ev.preventDefault();
                ev.stopPropagation();
                ev.stopImmediatePropagation();
                window.location.href = 'https://m.youtube.com';
            }
        }, true);
    } catch(ex) {}
})();
""".trimIndent()
}
