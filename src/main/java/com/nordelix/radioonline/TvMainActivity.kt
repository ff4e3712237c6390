/*
 * Runs the TV variant of the main activity: it puts a native ads layer over the site's WebView and
 * maps remote keys and Back onto page scripts. The site sends JSON messages over a WebView message
 * bridge, and handleBridgeMessage turns them into playback-service intents, keyboard, theme,
 * sleep-timer or share actions. Calls from native code to the page go through evaluateJavascript
 * and are skipped unless tvWebViewReady is set, which happens in onWebViewReady and is undone in
 * onPlatformDestroy. Back presses ask the page to close a popup first, and a generation counter
 * discards stale answers.
 */
package com.nordelix.radioonline

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.Locale
import org.json.JSONObject

class TvMainActivity : MainActivity() {
    private var adsController: YandexTvAdsController? = null
    /**
     * Set once in setupTrustedBridge; when false, onPlatformInternalUri marks TV mode through
     * query parameters instead.
     */
    private var trustedBridgeAvailable = false
    private var receiverRegistered = false
    /**
     * Stops a second back script from starting while one still awaits its result.
     */
    private var backEvaluationInFlight = false
    /**
     * Bumped by every back request and every invalidation, so a callback whose captured value no
     * longer matches is ignored.
     */
    private var backRequestGeneration = 0
    /**
     * The screen is kept on only while this is true, and onPause clears it before dropping the
     * flag.
     */
    private var isTvForeground = false
    /**
     * Wall-clock end time in milliseconds; 0 means no timer.
     */
    private var nativeSleepEndAt = 0L
    /**
     * Guards page calls that may come from broadcasts or the lifecycle before the WebView is set
     * up or after it is destroyed.
     */
    private var tvWebViewReady = false

    /**
     * Delivers commands from WEB_COMMAND broadcasts to the page; a missing "command" extra is
     * ignored.
     */
    private val playbackCommandReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val command = intent?.getStringExtra("command") ?: return
            runOnUiThread { sendCommandToWebsite(command) }
        }
    }

    /**
     * The order matters: the ads layer is added after the WebView so it draws on top, and the
     * controller exists before the bridge can submit slots.
     */
    override fun onWebViewReady(root: FrameLayout, webView: WebView) {
        tvWebViewReady = true
        root.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        val adsLayer = FrameLayout(this).apply {
            // The layer itself takes no clicks or focus, but its children may still take D-pad
            // focus through FOCUS_AFTER_DESCENDANTS.
            isClickable = false
            isFocusable = false
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        root.addView(adsLayer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        adsController = YandexTvAdsController(this, webView, adsLayer)
        setupTrustedBridge(webView)
        registerPlaybackCommandReceiver()
    }

    override fun onNativeUiReady() {
        // The init script only adds classes and calls an optional hook, so running it again here
        // and on page finish does no harm.
        webView.postDelayed({
            webView.evaluateJavascript(TV_APP_INIT_SCRIPT, null)
        }, 250)
    }

    override fun onPlatformPageStarted(url: String?) {
        // Cancels any pending back callback from the old page and drops its keep-screen-on flag
        // and ad slots.
        invalidatePendingBackRequest()
        updateKeepScreenOn(false)
        adsController?.clearSlots()
    }

    override fun onPlatformPageLoadFailed() {
        updateKeepScreenOn(false)
        adsController?.clearSlots()
    }

    override fun onPlatformPageFinished(view: WebView, url: String?) {
        view.evaluateJavascript(TV_APP_INIT_SCRIPT, null)
        view.evaluateJavascript(TV_AD_REFRESH_SCRIPT, null)
    }

    override fun onPlatformBackPressed(): Boolean {
        // A focused ad consumes Back first. This always returns true, so the app only exits
        // through finish() in handleTvBack.
        if (adsController?.exitFocusedAd() == true) return true
        handleTvBack()
        return true
    }

    // Without the message bridge the site is told about TV mode through query parameters
    override fun onPlatformInternalUri(uri: Uri): Uri? {
        // Example without the bridge: "/list?x=2" becomes "/list?x=2&tvmod=1&nativeads=1"; a
        // parameter already present keeps its value.
        if (trustedBridgeAvailable) return null
        val builder = uri.buildUpon()
        if (uri.getQueryParameter("tvmod") == null) builder.appendQueryParameter("tvmod", "1")
        if (uri.getQueryParameter("nativeads") == null) builder.appendQueryParameter("nativeads", "1")
        return builder.build()
    }

    override fun onPlatformExternalUri(uri: Uri): Boolean {
        // Non-http(s) links are consumed silently; http(s) links only show a notice with the host
        // and are not opened.
        if (!uri.scheme.equals("http", true) && !uri.scheme.equals("https", true)) return true
        showExternalLinkDialog(uri)
        return true
    }

    override fun onPlatformDestroy() {
        // Readiness is cleared first so late broadcasts or messages no longer touch the WebView;
        // the service is stopped only when the activity is really finishing.
        tvWebViewReady = false
        invalidatePendingBackRequest()
        updateKeepScreenOn(false)
        if (receiverRegistered) {
            try { unregisterReceiver(playbackCommandReceiver) } catch (_: Exception) {}
            receiverRegistered = false
        }
        adsController?.destroy()
        if (isFinishing) {
            try { stopService(Intent(this, PlaybackNotificationService::class.java)) } catch (_: Exception) {}
        }
    }

    override fun onResume() {
        super.onResume()
        isTvForeground = true
        // Lets the page re-sync its playback state after the app returns to the foreground.
        if (tvWebViewReady) webView.evaluateJavascript(TV_PLAYBACK_SYNC_SCRIPT, null)
    }

    override fun onPause() {
        isTvForeground = false
        updateKeepScreenOn(false)
        super.onPause()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The ads controller sees every key first. Media keys are consumed on both down and up,
        // but only the first down (repeatCount 0) sends a command, so holding a key sends it once;
        // PLAY_PAUSE falls into the toggle branch.
        if (adsController?.dispatchKeyEvent(event) == true) return true
        if (!isMediaKey(event.keyCode)) return super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            val command = when (event.keyCode) {
                KeyEvent.KEYCODE_MEDIA_PLAY -> "play"
                KeyEvent.KEYCODE_MEDIA_PAUSE -> "pause"
                KeyEvent.KEYCODE_MEDIA_STOP -> "stop"
                else -> COMMAND_TOGGLE
            }
            sendCommandToWebsite(command)
        }
        return true
    }

    private fun setupTrustedBridge(webView: WebView) {
        // If the feature is missing, no listener is added and the query-parameter fallback is
        // used.
        trustedBridgeAvailable = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        if (!trustedBridgeAvailable) return
        // The WebView already limits senders to TRUSTED_ORIGINS; the callback also drops subframe
        // messages and hosts outside TRUSTED_HOSTS, compared in lowercase.
        WebViewCompat.addWebMessageListener(webView, BRIDGE_NAME, TRUSTED_ORIGINS) { _, message, sourceOrigin, isMainFrame, _ ->
            if (!isMainFrame || sourceOrigin.host?.lowercase(Locale.ROOT) !in TRUSTED_HOSTS) return@addWebMessageListener
            val data = message.data ?: return@addWebMessageListener
            handleBridgeMessage(data)
        }
    }

    private fun handleBridgeMessage(raw: String) {
        // Messages longer than 262,144 characters, invalid JSON and unknown types are silently
        // dropped.
        if (raw.length > MAX_BRIDGE_MESSAGE_LENGTH) return
        val json = try { JSONObject(raw) } catch (_: Exception) { return }
        when (json.optString("type")) {
            "playback" -> handlePlayback(json)
            "ads_slots" -> json.optString("payload").takeIf { it.isNotBlank() }?.let { adsController?.submitSlots(it) }
            "focus_ad" -> {
                val slot = json.optString("slot")
                if (slot.isNotBlank() && adsController != null) {
                    runOnUiThread { adsController?.focusSlot(slot) }
                }
            }
            "keyboard_show" -> runOnUiThread { showKeyboard(json.optString("inputId")) }
            "keyboard_hide" -> runOnUiThread { hideKeyboard() }
            "playback_hint" -> updateKeepScreenOn(json.optBoolean("playing", false))
            "theme" -> {
                // Falls back to a dark default color and light icons when fields are missing.
                val color = json.optString("color", "#0D1924")
                val darkIcons = json.optBoolean("darkIcons", false)
                runOnUiThread { applyNativeTheme(color, darkIcons) }
            }
            "sleep_open" -> runOnUiThread { showNativeSleepTimerDialog() }
            "share" -> runOnUiThread { shareFromWebsite(json) }
        }
    }

    private fun handlePlayback(json: JSONObject) {
        val playing = json.optBoolean("playing", false)
        // A blank station falls back to the app name and a blank track to a fixed live label, so
        // the notification never shows empty text.
        val station = json.optString("station").trim().ifBlank { getString(R.string.app_name) }
        val track = json.optString("track").trim().ifBlank { "Прямой эфир" }
        updateKeepScreenOn(playing)
        startPlaybackService(Intent(this, PlaybackNotificationService::class.java)
            .setAction("com.nordelix.radioonline.action.UPDATE_PLAYBACK")
            .putExtra("station", station)
            .putExtra("track", track)
            .putExtra("playing", playing))
    }

    private fun shareFromWebsite(json: JSONObject) {
        val title = json.optString("title").trim().ifBlank { getString(R.string.app_name) }
        val message = json.optString("text").trim()
        val url = json.optString("url").trim()
        // Only non-blank parts are joined by a newline; for example, text "Listen" with a blank
        // url gives just "Listen".
        val content = listOf(message, url).filter { it.isNotBlank() }.joinToString("\n")
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, content)
        }
        try {
            startActivity(Intent.createChooser(intent, "Поделиться радиостанцией"))
        } catch (_: Exception) {
            // Shown when no chooser can be started; it shows the url, or the joined content if the
            // url is blank.
            AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(url.ifBlank { content })
                .setPositiveButton(R.string.close, null)
                .show()
        }
    }

    private fun showNativeSleepTimerDialog() {
        val labels = arrayOf("15 минут", "30 минут", "45 минут", "1 час", "1,5 часа", "2 часа", "3 часа", "Отключить таймер")
        // Matches labels index by index; the final 0 means cancel, and getOrElse treats an
        // out-of-range index the same way.
        val minutes = intArrayOf(15, 30, 45, 60, 90, 120, 180, 0)
        AlertDialog.Builder(this)
            .setTitle("Таймер сна")
            .setItems(labels) { _, which -> minutes.getOrElse(which) { 0 }.let { if (it <= 0) cancelNativeSleepTimer() else setNativeSleepMinutes(it) } }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    private fun setNativeSleepMinutes(minutes: Int) {
        // Clamped to 1..720 minutes; for example, 90 gives an end of now + 5,400,000 ms.
        val duration = minutes.coerceIn(1, 12 * 60)
        nativeSleepEndAt = System.currentTimeMillis() + duration * 60_000L
        val intent = Intent(this, PlaybackNotificationService::class.java)
            .setAction("com.nordelix.radioonline.action.SET_SLEEP_TIMER")
            .putExtra("sleep_end_at", nativeSleepEndAt)
        startPlaybackService(intent)
        syncSleepTimerToWebsite(nativeSleepEndAt, duration)
    }

    private fun cancelNativeSleepTimer() {
        nativeSleepEndAt = 0L
        // Uses a plain startService rather than the foreground-start helper.
        startService(Intent(this, PlaybackNotificationService::class.java).setAction("com.nordelix.radioonline.action.CANCEL_SLEEP_TIMER"))
        syncSleepTimerToWebsite(0L, 0)
    }

    private fun syncSleepTimerToWebsite(endAt: Long, minutes: Int) {
        if (!tvWebViewReady) return
        // The page hook gets the end time and minutes; a cancel sends 0 and 0.
        webView.evaluateJavascript("window.radioTVSleepTimerChanged && window.radioTVSleepTimerChanged($endAt, $minutes);", null)
    }

    private fun startPlaybackService(intent: Intent) {
        try {
            // API 26+ starts the service in the foreground; if that throws, a plain start is tried
            // and a second failure is ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
        } catch (_: Exception) {
            try { startService(intent) } catch (_: Exception) {}
        }
    }

    private fun registerPlaybackCommandReceiver() {
        val filter = IntentFilter("com.nordelix.radioonline.action.WEB_COMMAND")
        try {
            // On API 33+ the receiver is registered as not exported. The flag records success, so
            // onPlatformDestroy unregisters only what was registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(playbackCommandReceiver, filter, Context.RECEIVER_NOT_EXPORTED) else registerReceiver(playbackCommandReceiver, filter)
            receiverRegistered = true
        } catch (_: Exception) { receiverRegistered = false }
    }

    private fun sendCommandToWebsite(command: String) {
        if (!tvWebViewReady) return
        // quote() makes the command a JSON string literal, so quotes in it cannot break out of the
        // script.
        val arg = JSONObject.quote(command)
        webView.evaluateJavascript("window.radioTVNativeCommand && window.radioTVNativeCommand($arg);", null)
    }

    private fun showKeyboard(inputId: String) {
        // Focuses the element on the page, defaulting to id "story", then the WebView, and shows
        // the soft keyboard 100 ms later.
        val target = JSONObject.quote(inputId.ifBlank { "story" })
        webView.evaluateJavascript("(function(){var e=document.getElementById($target);if(e){e.focus();}})();", null)
        webView.requestFocus()
        webView.postDelayed({ getSystemService(InputMethodManager::class.java)?.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT) }, 100)
    }
    private fun hideKeyboard() = getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(webView.windowToken, 0)
    /**
     * Only the host is shown, or the whole URI when it has no host; the link is never opened.
     */
    private fun showExternalLinkDialog(uri: Uri) = AlertDialog.Builder(this)
        .setTitle(R.string.external_link_title)
        .setMessage(getString(R.string.external_link_message) + "\n\n" + (uri.host ?: uri.toString()))
        .setPositiveButton(R.string.close, null)
        .show()

    private fun handleTvBack() {
        // evaluateJavascript returns the script's value as JSON text, so "true" means the page
        // closed a popup and nothing more happens. Otherwise the WebView goes back in history, or
        // the activity finishes when there is no history.
        if (backEvaluationInFlight || isFinishing || isDestroyed) return
        backEvaluationInFlight = true
        val generation = ++backRequestGeneration
        webView.evaluateJavascript(CLOSE_POPUP_SCRIPT) { result ->
            // A newer page load or back request has superseded this one
            if (generation != backRequestGeneration) return@evaluateJavascript
            backEvaluationInFlight = false
            when {
                result == "true" -> Unit
                webView.canGoBack() -> webView.goBack()
                else -> finish()
            }
        }
    }

    private fun invalidatePendingBackRequest() {
        // Any in-flight back callback now sees a different generation and returns without acting.
        backRequestGeneration++
        backEvaluationInFlight = false
    }

    private fun updateKeepScreenOn(playing: Boolean) {
        // The flag is set only while playing, in the foreground and not finishing; any other case
        // clears it.
        runOnUiThread {
            if (playing && isTvForeground && !isFinishing && !isDestroyed) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    /**
     * Only these four keys are turned into page commands; all others go to the normal dispatch.
     */
    private fun isMediaKey(keyCode: Int) = keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
            keyCode == KeyEvent.KEYCODE_MEDIA_STOP ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE

    private companion object {
        const val BRIDGE_NAME = "RadioTVApp"
        const val COMMAND_TOGGLE = "toggle"
        /**
         * 256 * 1024 = 262,144 characters.
         */
        const val MAX_BRIDGE_MESSAGE_LENGTH = 256 * 1024
        /**
         * Matched against the lowercased sender host inside the listener, as a second check after
         * the origin filter.
         */
        val TRUSTED_HOSTS = setOf("station-portal.example", "www.station-portal.example")
        val TRUSTED_ORIGINS = setOf(
            "https://station-portal.example",
            "https://www.station-portal.example"
        )
        /**
         * Returns the result of the page's closePopup coerced to a boolean, or false if the hook
         * is missing or throws.
         */
        const val CLOSE_POPUP_SCRIPT = """(function(){
    try {
        return !!(window.RadioTVMode && typeof window.RadioTVMode.closePopup === 'function' && window.RadioTVMode.closePopup());
    } catch(e) { return false; }
})()"""

        /**
         * Marks the document with TV classes and calls the page's init hook if one is defined.
         */
        const val TV_APP_INIT_SCRIPT = """(() => {
    document.documentElement.classList.add('radio-tv-mode', 'radio-tv-app', 'radio-tv-native-ads');
    if (document.body) document.body.classList.add('radio-tv-app');
    if (typeof window.radioTVAppInit === 'function') window.radioTVAppInit();
})();"""

        /**
         * Enables and refreshes the page's native-ads module only if it has an enable function.
         */
        const val TV_AD_REFRESH_SCRIPT = """(() => {
    if (window.RadioTVNativeAds && typeof window.RadioTVNativeAds.enable === 'function') {
        window.RadioTVNativeAds.enable();
        window.RadioTVNativeAds.refresh();
    }
})();"""

        /**
         * Calls the page's playback-sync hook only if it exists.
         */
        const val TV_PLAYBACK_SYNC_SCRIPT = """(() => {
    if (typeof window.radioTVPlaybackSync === 'function') window.radioTVPlaybackSync();
})();"""
    }
}
