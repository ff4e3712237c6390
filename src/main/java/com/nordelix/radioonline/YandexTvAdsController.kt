/*
 * Places Yandex native banner ads over a WebView at rectangles reported by page JavaScript, and
 * passes D-pad focus between the ads and the page. submitSlots parses and validates JSON into an
 * AdPayload and hands it over under pendingLock, so only the newest payload is applied, in a
 * runnable posted to the overlay. applyPayload maps each slot to an AdSession holding a
 * FrameLayout holder and a BannerAdView, scaling page coordinates to WebView pixels. A holder is
 * shown only when its rect is visible and its banner has loaded. Load state, measured heights and
 * focus handoffs go back to the page through evaluateJavascript, and after destroy the sessions
 * map stays empty.
 */
package com.nordelix.radioonline

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.yandex.mobile.ads.banner.BannerAdEventListener
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONException
import org.json.JSONObject

/**
 * Ad holders are added as children of overlay, and the WebView's current pixel size divided by the
 * page viewport sets the scale for every slot.
 */
class YandexTvAdsController(
    private val activity: Activity,
    private val webView: WebView,
    private val overlay: FrameLayout
) {
    /**
     * Pairs each Android focus constant with the string passed to the page's focusAfterNativeAd.
     */
    private enum class DpadDirection(
        val androidDirection: Int,
        val javascriptDirection: String
    ) {
        UP(View.FOCUS_UP, "up"),
        DOWN(View.FOCUS_DOWN, "down"),
        LEFT(View.FOCUS_LEFT, "left"),
        RIGHT(View.FOCUS_RIGHT, "right")
    }

    /**
     * The page's own size in CSS units, used only as the divisor when scaling rects to WebView
     * pixels.
     */
    private data class Viewport(val width: Double, val height: Double)

    /**
     * Position and size in page units; visible comes from the page and is false when the key is
     * absent.
     */
    private data class SlotRect(
        val x: Double,
        val y: Double,
        val width: Double,
        val height: Double,
        val visible: Boolean
    )

    /**
     * group is the key into FALLBACK_AD_UNIT_IDS, and remoteAdUnitId is null when the page sent a
     * blank or missing id.
     */
    private data class SlotSpec(
        val slot: String,
        val group: String,
        val remoteAdUnitId: String?,
        val maxHeightDp: Int,
        val rect: SlotRect
    )

    private data class AdPayload(
        val viewport: Viewport,
        val slots: Map<String, SlotSpec>
    )

    /**
     * loaded, failed and rectVisible together decide holder visibility in updateSessionVisibility;
     * scaleY is kept so reportActualHeight can turn banner pixels back into page units.
     */
    private data class AdSession(
        val slot: String,
        val adUnitId: String,
        val holder: FrameLayout,
        val banner: BannerAdView,
        var loaded: Boolean = false,
        var failed: Boolean = false,
        var rectVisible: Boolean = false,
        var scaleY: Double = 1.0
    )

    /**
     * Keyed by slot name in insertion order, which decides which session findSessionContaining
     * returns first.
     */
    private val sessions = linkedMapOf<String, AdSession>()
    private val pendingLock = Any()
    private val isDebugBuild = (activity.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    /**
     * pendingPayload and applyScheduled are read and written only inside pendingLock;
     * applyScheduled keeps at most one applyPendingRunnable queued.
     */
    private var pendingPayload: AdPayload? = null
    private var applyScheduled = false
    /**
     * Volatile so that a destroy seen by one thread is seen by submitSlots on another.
     */
    @Volatile
    private var destroyed = false
    /**
     * Key code of the D-pad press that moved focus out of an ad, held until its ACTION_UP arrives.
     */
    private var consumedExitKeyCode: Int? = null

    private val applyPendingRunnable = Runnable {
        applyPendingPayload()
    }

    fun submitSlots(json: String) {
        // Oversized or unparsable JSON is dropped silently and the current sessions stay as they
        // are.
        if (destroyed || json.length > MAX_PAYLOAD_LENGTH) return
        val payload = parsePayload(json) ?: return
        // If three submissions arrive before the runnable runs, only the first posts it and the
        // third payload is the one applied.
        val shouldSchedule = synchronized(pendingLock) {
            pendingPayload = payload
            if (applyScheduled) {
                false
            } else {
                applyScheduled = true
                true
            }
        }
        if (shouldSchedule) {
            overlay.post(applyPendingRunnable)
        }
    }

    /**
     * Only slots named in SLOT_GROUPS that have a loaded, visible session can take focus.
     */
    fun focusSlot(slot: String) {
        if (destroyed || slot !in SLOT_GROUPS) return
        val session = sessions[slot] ?: return
        if (!session.loaded || session.holder.visibility != View.VISIBLE) return
        // Prefers the first focusable view inside the banner's tree and falls back to the banner
        // itself.
        val focusTarget = findFirstFocusable(session.banner) ?: session.banner
        focusTarget.isFocusable = true
        focusTarget.isFocusableInTouchMode = true
        focusTarget.requestFocus()
    }

    /**
     * Returns true when the event is consumed here, so the caller must not pass it on.
     */
    fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Swallow the rest of the key that already moved focus out of an ad, until it is released.
        val consumedKeyCode = consumedExitKeyCode
        if (consumedKeyCode != null && consumedKeyCode == event.keyCode) {
            if (event.action == KeyEvent.ACTION_UP) {
                consumedExitKeyCode = null
            }
            return true
        }
        // Only a key press starts an exit; repeats and releases of other keys pass through.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        val direction = dpadDirection(event.keyCode) ?: return false
        val focused = activity.currentFocus ?: return false
        val session = findSessionContaining(focused) ?: return false
        val nextFocus = focused.focusSearch(direction.androidDirection)
        // If Android's focus search stays inside the same ad holder, normal focus movement handles
        // the key.
        if (nextFocus != null && isDescendant(nextFocus, session.holder)) {
            return false
        }
        // Remembering the key swallows its repeats and release, so the page does not also act on
        // it after focus returns.
        consumedExitKeyCode = event.keyCode
        returnFocusAfterAd(session, direction.javascriptDirection)
        return true
    }

    /**
     * Hands focus back to the page's placeholder for the focused ad's slot, returning false when
     * focus is not inside any ad.
     */
    fun exitFocusedAd(): Boolean {
        val focused = activity.currentFocus ?: return false
        val session = findSessionContaining(focused) ?: return false
        webView.requestFocus()
        evaluateJavascript(
            "window.RadioTVMode && typeof window.RadioTVMode.focusNativeAdPlaceholder === 'function' && " +
                "window.RadioTVMode.focusNativeAdPlaceholder(${JSONObject.quote(session.slot)})"
        )
        return true
    }

    /**
     * Unlike destroy, this leaves the controller usable for later submitSlots calls.
     */
    fun clearSlots() {
        if (destroyed) return
        synchronized(pendingLock) {
            pendingPayload = null
            applyScheduled = false
        }
        overlay.removeCallbacks(applyPendingRunnable)
        // Keys are copied because removeSession removes entries from the map while it is iterated.
        sessions.keys.toList().forEach(::removeSession)
    }

    fun destroy() {
        if (destroyed) return
        destroyed = true
        synchronized(pendingLock) {
            pendingPayload = null
            applyScheduled = false
        }
        overlay.removeCallbacks(applyPendingRunnable)
        // The map is cleared before the banners are released, so any ad callback posted later
        // fails its sessions[slot] identity check.
        val snapshot = sessions.values.toList()
        sessions.clear()
        snapshot.forEach(::releaseSession)
        overlay.removeAllViews()
    }

    private fun applyPendingPayload() {
        // Taking the payload and resetting applyScheduled in one locked step means a submission
        // arriving during the apply schedules a fresh run.
        val payload = synchronized(pendingLock) {
            val next = pendingPayload
            pendingPayload = null
            applyScheduled = false
            next
        } ?: return
        if (destroyed) return
        applyPayload(payload)
    }

    private fun applyPayload(payload: AdPayload) {
        // Before layout the WebView has zero size and no scale can be derived, so the same payload
        // is retried in a post once the WebView is laid out.
        if (webView.width <= 0 || webView.height <= 0) {
            webView.post {
                if (!destroyed && webView.width > 0 && webView.height > 0) {
                    applyPayload(payload)
                }
            }
            return
        }
        // Slots missing from the new payload are released first; an empty payload therefore
        // removes every ad.
        val staleSlots = sessions.keys - payload.slots.keys
        staleSlots.forEach(::removeSession)

        // For example, a WebView 1920 px wide showing a page viewport of 960 gives scaleX 2.0.
        val scaleX = webView.width / payload.viewport.width
        val scaleY = webView.height / payload.viewport.height
        if (!scaleX.isFinite() || !scaleY.isFinite() || scaleX <= 0.0 || scaleY <= 0.0) return

        payload.slots.values.forEach { spec ->
            val adUnitId = resolveAdUnitId(spec)
            var session = sessions[spec.slot]
            // A session is rebuilt when the resolved ad unit id changes, for example when a valid
            // remote id replaces the fallback.
            if (session == null || session.adUnitId != adUnitId) {
                removeSession(spec.slot)
                session = createSession(spec, adUnitId, scaleX)
            }
            positionSession(session, spec, scaleX, scaleY)
        }
    }

    /**
     * The holder starts invisible with a 1×1 size; positionSession sets its real bounds and
     * visibility.
     */
    private fun createSession(
        slotSpec: SlotSpec,
        adUnitId: String,
        scaleX: Double
    ): AdSession {
        val holder = FrameLayout(activity).apply {
            isClickable = false
            isFocusable = false
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            visibility = View.INVISIBLE
        }
        val banner = BannerAdView(activity).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
        holder.addView(banner, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        overlay.addView(holder, FrameLayout.LayoutParams(1, 1))

        val session = AdSession(slotSpec.slot, adUnitId, holder, banner)
        sessions[slotSpec.slot] = session

        // With rect width 300, scaleX 2.0 and density 2.0, widthPx is 600 and widthDp is 300,
        // which is the width requested for the inline banner.
        val widthPx = (slotSpec.rect.width * scaleX).roundToInt().coerceAtLeast(1)
        val widthDp = (widthPx / activity.resources.displayMetrics.density).roundToInt().coerceAtLeast(1)
        val maxHeightDp = slotSpec.maxHeightDp.coerceIn(MIN_AD_HEIGHT_DP, MAX_AD_HEIGHT_DP)
        banner.setAdSize(BannerAdSize.inline(activity, widthDp, maxHeightDp))
        banner.setBannerAdEventListener(createBannerListener(session))
        banner.loadAd(AdRequest.Builder(adUnitId).build())
        return session
    }

    /**
     * Both callbacks post to the overlay so the handlers run on its UI thread, in order with the
     * other queued work.
     */
    private fun createBannerListener(session: AdSession): BannerAdEventListener {
        return object : BannerAdEventListener {
            override fun onAdLoaded() {
                overlay.post { handleAdLoaded(session) }
            }

            override fun onAdFailedToLoad(error: AdRequestError) {
                overlay.post { handleAdFailed(session) }
            }

            override fun onAdClicked() = Unit
            override fun onImpression(impressionData: ImpressionData?) = Unit
        }
    }

    private fun handleAdLoaded(session: AdSession) {
        // A load that arrives for a session already replaced or released destroys only that banner
        // and leaves the current one alone.
        if (destroyed || activity.isDestroyed || sessions[session.slot] !== session) {
            session.banner.destroy()
            return
        }
        session.loaded = true
        session.failed = false
        updateSessionVisibility(session)
        notifySlotState(session.slot, "loaded")
        // Posted so the banner's height is read after it has been laid out with the ad content.
        session.banner.post { reportActualHeight(session) }
    }

    private fun handleAdFailed(session: AdSession) {
        if (destroyed || sessions[session.slot] !== session) return
        session.loaded = false
        session.failed = true
        updateSessionVisibility(session)
        notifySlotState(session.slot, "error")
    }

    private fun positionSession(
        session: AdSession,
        slotSpec: SlotSpec,
        scaleX: Double,
        scaleY: Double
    ) {
        // Positions are clamped to twice the larger of overlay and WebView size; a 1920 px wide
        // WebView allows x between -3840 and 3840.
        val maxX = (overlay.width.coerceAtLeast(webView.width) * MAX_SIZE_MULTIPLIER).coerceAtLeast(1)
        val maxY = (overlay.height.coerceAtLeast(webView.height) * MAX_SIZE_MULTIPLIER).coerceAtLeast(1)
        val x = (slotSpec.rect.x * scaleX).roundToInt().coerceIn(-maxX, maxX)
        val y = (slotSpec.rect.y * scaleY).roundToInt().coerceIn(-maxY, maxY)
        val width = (slotSpec.rect.width * scaleX).roundToInt().coerceIn(1, maxX)
        val height = (slotSpec.rect.height * scaleY).roundToInt().coerceIn(1, maxY)
        // The page must mark the rect visible and it must overlap the WebView bounds by at least
        // one pixel.
        session.rectVisible = slotSpec.rect.visible && x < webView.width && y < webView.height && x + width > 0 && y + height > 0
        session.scaleY = scaleY
        session.holder.layoutParams = FrameLayout.LayoutParams(width, height).apply {
            leftMargin = x
            topMargin = y
        }
        updateSessionVisibility(session)
    }

    private fun updateSessionVisibility(session: AdSession) {
        val shouldShow = session.rectVisible && session.loaded && !session.failed
        session.holder.visibility = if (shouldShow) View.VISIBLE else View.INVISIBLE
        // Hiding a holder that has focus would strand focus in an invisible view, so focus goes
        // back to the WebView.
        if (!shouldShow && isDescendant(activity.currentFocus, session.holder)) {
            webView.requestFocus()
        }
    }

    /**
     * Reads the laid-out height, else the measured height, and skips the report when both are
     * zero.
     */
    private fun reportActualHeight(session: AdSession) {
        if (destroyed || sessions[session.slot] !== session || session.scaleY <= 0.0) return
        val heightPx = session.banner.height.takeIf { it > 0 }
            ?: session.banner.measuredHeight.takeIf { it > 0 }
            ?: return
        // A 400 px banner with scaleY 2.0 is reported as 200.00; Locale.US keeps the decimal point
        // a dot for JavaScript.
        val heightCssPx = heightPx / session.scaleY
        val height = String.format(Locale.US, "%.2f", heightCssPx)
        evaluateJavascript(
            "window.RadioTVNativeAds && typeof window.RadioTVNativeAds.setSlotHeight === 'function' && " +
                "window.RadioTVNativeAds.setSlotHeight(${JSONObject.quote(session.slot)}, $height)"
        )
    }

    /**
     * Tells the page whether a slot became "loaded" or "error"; the guard in the script makes it a
     * no-op when the page has no handler.
     */
    private fun notifySlotState(slot: String, state: String) {
        evaluateJavascript(
            "window.RadioTVNativeAds && typeof window.RadioTVNativeAds.setSlotState === 'function' && " +
                "window.RadioTVNativeAds.setSlotState(${JSONObject.quote(slot)}, ${JSONObject.quote(state)})"
        )
    }

    /**
     * Every script the controller sends passes through here, so nothing reaches the page after
     * destroy.
     */
    private fun evaluateJavascript(script: String) {
        if (destroyed) return
        webView.evaluateJavascript(script, null)
    }

    private fun returnFocusAfterAd(session: AdSession, direction: String) {
        webView.requestFocus()
        evaluateJavascript(
            "window.RadioTVMode && typeof window.RadioTVMode.focusAfterNativeAd === 'function' && " +
                "window.RadioTVMode.focusAfterNativeAd(${JSONObject.quote(session.slot)}, ${JSONObject.quote(direction)})"
        )
    }

    private fun findSessionContaining(view: View): AdSession? {
        return sessions.values.firstOrNull { session ->
            isDescendant(view, session.holder)
        }
    }

    /**
     * Walks up the parent chain by identity; a null view is never a descendant.
     */
    private fun isDescendant(view: View?, holder: ViewGroup): Boolean {
        var current: View? = view
        while (current != null) {
            if (current === holder) return true
            current = current.parent as? View
        }
        return false
    }

    /**
     * Depth-first: a focusable child is returned before its parent, and hidden or disabled
     * subtrees are skipped whole.
     */
    private fun findFirstFocusable(view: View): View? {
        if (view.visibility != View.VISIBLE || !view.isEnabled) return null
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                val child = view.getChildAt(index)
                val descendant = findFirstFocusable(child)
                if (descendant != null) return descendant
            }
        }
        return if (view.isFocusable) view else null
    }

    private fun dpadDirection(keyCode: Int): DpadDirection? {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> DpadDirection.UP
            KeyEvent.KEYCODE_DPAD_DOWN -> DpadDirection.DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> DpadDirection.LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> DpadDirection.RIGHT
            else -> null
        }
    }

    /**
     * Debug builds always use the demo unit; otherwise a remote id is used only when it matches
     * AD_UNIT_ID_PATTERN, else the group's fallback.
     */
    private fun resolveAdUnitId(slotSpec: SlotSpec): String {
        if (isDebugBuild) return DEMO_AD_UNIT_ID
        val remote = slotSpec.remoteAdUnitId
            ?.takeIf { value -> AD_UNIT_ID_PATTERN.matches(value) }
        // getValue cannot fail here because parsePayload only keeps groups taken from SLOT_GROUPS,
        // and every such group has a fallback entry.
        return remote ?: FALLBACK_AD_UNIT_IDS.getValue(slotSpec.group)
    }

    private fun removeSession(slot: String) {
        val session = sessions.remove(slot) ?: return
        releaseSession(session)
    }

    private fun releaseSession(session: AdSession) {
        // Focus leaves the holder before it is removed, so it is not lost with the view.
        if (isDescendant(activity.currentFocus, session.holder)) {
            webView.requestFocus()
        }
        // The listener is cleared before destroy so the destroyed banner cannot post further
        // handler work.
        session.banner.setBannerAdEventListener(null)
        session.banner.destroy()
        overlay.removeView(session.holder)
    }

    private fun parsePayload(json: String): AdPayload? {
        return try {
            val root = JSONObject(json)
            // With nativeMode false or absent, an empty payload is returned, which on apply
            // removes all current ads.
            if (!root.optBoolean("nativeMode", false)) {
                AdPayload(Viewport(1.0, 1.0), emptyMap())
            } else {
                val viewport = root.optJSONObject("viewport") ?: return null
                val viewportWidth = viewport.finiteDouble("width") ?: return null
                val viewportHeight = viewport.finiteDouble("height") ?: return null
                if (viewportWidth !in MIN_VIEWPORT_SIZE..MAX_VIEWPORT_SIZE || viewportHeight !in MIN_VIEWPORT_SIZE..MAX_VIEWPORT_SIZE) return null
                val slotsJson = root.optJSONArray("slots") ?: return AdPayload(Viewport(viewportWidth, viewportHeight), emptyMap())
                val slots = linkedMapOf<String, SlotSpec>()
                // Only the first 32 array entries are read, and skipped entries still count toward
                // that cap.
                for (index in 0 until slotsJson.length().coerceAtMost(MAX_SLOT_COUNT)) {
                    val item = slotsJson.optJSONObject(index) ?: continue
                    val slot = item.optString("slot").trim()
                    val expectedGroup = SLOT_GROUPS[slot] ?: continue
                    val group = item.optString("group").trim()
                    // A slot is kept only when the page names the same group that SLOT_GROUPS
                    // assigns it.
                    if (group != expectedGroup) continue
                    if (!item.optBoolean("enabled", true)) continue
                    val rect = parseRect(item.optJSONObject("rect") ?: continue) ?: continue
                    val maxHeightDp = item.optInt("maxHeightDp", DEFAULT_MAX_AD_HEIGHT_DP)
                        .coerceIn(MIN_AD_HEIGHT_DP, MAX_AD_HEIGHT_DP)
                    val adUnitId = item.optString("adUnitId").trim().takeIf { it.isNotEmpty() }
                    // A slot repeated in the array replaces its earlier entry.
                    slots[slot] = SlotSpec(slot, group, adUnitId, maxHeightDp, rect)
                }
                AdPayload(Viewport(viewportWidth, viewportHeight), slots)
            }
        } catch (_: JSONException) {
            null
        }
    }

    private fun parseRect(json: JSONObject): SlotRect? {
        val x = json.finiteDouble("x") ?: return null
        val y = json.finiteDouble("y") ?: return null
        val width = json.finiteDouble("width") ?: return null
        val height = json.finiteDouble("height") ?: return null
        if (x !in -MAX_COORDINATE..MAX_COORDINATE || y !in -MAX_COORDINATE..MAX_COORDINATE) return null
        // Widths and heights must be at least 1 page unit, so zero-size rects are dropped.
        if (width !in MIN_RECT_SIZE..MAX_RECT_SIZE || height !in MIN_RECT_SIZE..MAX_RECT_SIZE) return null
        return SlotRect(x, y, width, height, json.optBoolean("visible", false))
    }

    // Missing, non-numeric, infinite and NaN values all yield null.
    private fun JSONObject.finiteDouble(name: String): Double? {
        val value = optDouble(name, Double.NaN)
        return value.takeIf(Double::isFinite)
    }

    private companion object {
        /**
         * Limits used by parsePayload and parseRect to reject or clamp page input, and by
         * positionSession to bound pixel positions.
         */
        private const val DEMO_AD_UNIT_ID = "demo-banner-yandex"
        private const val MIN_AD_HEIGHT_DP = 50
        private const val MAX_AD_HEIGHT_DP = 2160
        private const val DEFAULT_MAX_AD_HEIGHT_DP = 520
        private const val MAX_SLOT_COUNT = 32
        private const val MAX_PAYLOAD_LENGTH = 128 * 1024
        private const val MIN_VIEWPORT_SIZE = 1.0
        private const val MAX_VIEWPORT_SIZE = 32_768.0
        private const val MAX_COORDINATE = 65_536.0
        private const val MAX_RECT_SIZE = 32_768.0
        private const val MIN_RECT_SIZE = 1.0
        private const val MAX_SIZE_MULTIPLIER = 2
        /**
         * Remote ids must be the prefix followed by two dash-separated digit runs, with nothing
         * else on either side.
         */
        private val AD_UNIT_ID_PATTERN = Regex("^R-M-[0-9]+-[0-9]+$")

        /**
         * Keyed by group, not slot, so slots sharing a group share one fallback unit.
         */
        private val FALLBACK_AD_UNIT_IDS = mapOf(
            "TV_HOME_PLAYER_RIGHT" to "R-M-XXXXXXXX-1",
            "TV_STATIONS_AFTER_6" to "R-M-XXXXXXXX-2",
            "TV_STATIONS_AFTER_26" to "R-M-XXXXXXXX-3",
            "TV_CONTENT_FOOTER" to "R-M-XXXXXXXX-4",
            "TV_SIDEBAR_REGULAR" to "R-M-XXXXXXXX-5",
            "TV_SIDEBAR_STICKY" to "R-M-XXXXXXXX-6",
            "TV_STATION_CONTENT" to "R-M-XXXXXXXX-7",
            "TV_STATION_RELATED_TOP" to "R-M-XXXXXXXX-8",
            "TV_PLAYLIST_INLINE" to "R-M-XXXXXXXX-9"
        )

        /**
         * Allowlist of slot names the page may use; several slots, such as the three sidebar
         * sticky ones, map to the same group.
         */
        private val SLOT_GROUPS = mapOf(
            "home_player_right" to "TV_HOME_PLAYER_RIGHT",
            "stations_after_6" to "TV_STATIONS_AFTER_6",
            "stations_after_26" to "TV_STATIONS_AFTER_26",
            "stations_after_26_home" to "TV_STATIONS_AFTER_26",
            "content_footer" to "TV_CONTENT_FOOTER",
            "sidebar_regular" to "TV_SIDEBAR_REGULAR",
            "sidebar_sticky" to "TV_SIDEBAR_STICKY",
            "station_content" to "TV_STATION_CONTENT",
            "station_related_top" to "TV_STATION_RELATED_TOP",
            "station_sidebar_sticky" to "TV_SIDEBAR_STICKY",
            "playlist_inline" to "TV_PLAYLIST_INLINE",
            "playlist_sidebar_sticky" to "TV_SIDEBAR_STICKY"
        )
    }
}
