/*
 * Tests, under Robolectric, how the launched activity turns ad payloads posted from the page into
 * banner views. Each test posts one or more payloads and then checks which slot keys sit in
 * banners, which of those views are visible, and which scripts went back to the page.
 */
package com.nordelix.radioonline

import android.app.Activity
import android.net.Uri
import android.view.View
import androidx.webkit.WebViewCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The payload rules, driven through the page's ads_slots messages as TvMainActivity hands them on.
@RunWith(RobolectricTestRunner::class)
class YandexTvAdsControllerTest {
    /**
     * JUnit builds a new instance for each test, so every test starts from its own freshly
     * launched activity.
     */
    private val activity: Activity = launchFromManifest().get()

    private fun send(payload: String) = activity.postFromPage(adsMessage(payload))

    /**
     * A banner can sit in banners yet be missing from this set if its view is not VISIBLE.
     */
    private fun shown() = activity.banners.filterValues { it.visibility == View.VISIBLE }.keys

    @Test
    fun payloadsWithoutNativeModeOrSlotsClearEverySlot() {
        send(slotsPayload(adSlot("content_footer")))
        send("""{"nativeMode":false}""")
        assertTrue(activity.banners.isEmpty())
        send(slotsPayload(adSlot("content_footer")))
        // nativeMode true with a viewport but no slots key still clears the slot added just
        // before.
        send("""{"nativeMode":true,"viewport":{"width":160,"height":235}}""")
        assertTrue(activity.banners.isEmpty())
    }

    @Test
    fun unreadablePayloadsKeepTheCurrentSlots() {
        send(slotsPayload(adSlot("content_footer")))
        // Width zero, JSON cut short before its final brace, and a 128 KiB slot name each leave
        // content_footer showing.
        send("""{"nativeMode":true,"viewport":{"width":0,"height":235},"slots":[]}""")
        send("""{"nativeMode":true,"viewport":{"width":160}""")
        send(slotsPayload(adSlot("x".repeat(128 * 1024))))
        assertEquals(setOf("content_footer"), shown())
    }

    @Test
    fun slotsOfTheWrongGroupUnknownOrDisabledAreSkipped() {
        send(slotsPayload(adSlot("content_footer", "TV_SIDEBAR_REGULAR"), adSlot("footer"), adSlot("sidebar_regular", "TV_SIDEBAR_REGULAR").put("enabled", false)))
        assertTrue(activity.banners.isEmpty())
    }

    @Test
    fun aLoadedBannerShowsOnlyWhenMarkedVisibleAndOnScreen() {
        // All three slots get a banner view, but only station_content's view ends up visible.
        send(slotsPayload(adSlot("content_footer", visible = false), adSlot("sidebar_regular", "TV_SIDEBAR_REGULAR", x = 160), adSlot("station_content", "TV_STATION_CONTENT")))
        assertEquals(setOf("content_footer", "sidebar_regular", "station_content"), activity.banners.keys)
        assertEquals(setOf("station_content"), shown())
    }

    @Test
    fun onlyAWellFormedRemoteAdUnitIdReplacesTheGroupFallback() {
        // The banner accepts only ids matching R-M-digits-digits, so the trailing x makes the
        // sidebar load report an error.
        send(slotsPayload(adSlot("content_footer", adUnitId = "R-M-7-8"), adSlot("sidebar_regular", "TV_SIDEBAR_REGULAR", adUnitId = "R-M-7-8x")))
        assertEquals(1, activity.scriptsWith("setSlotState(\"content_footer\", \"loaded\")").size)
        assertEquals(1, activity.scriptsWith("setSlotState(\"sidebar_regular\", \"error\")").size)
    }

    @Test
    fun onlyTheNewestOfPayloadsArrivingTogetherIsApplied() {
        for (slot in listOf(adSlot("content_footer"), adSlot("station_content", "TV_STATION_CONTENT"))) {
            // Both messages are posted before the looper runs, so idle() handles them together and
            // only the second takes effect.
            WebViewCompat.postMessageFromPage(activity.web, "RadioTVApp", adsMessage(slotsPayload(slot)), Uri.parse(SITE_ORIGIN), true)
        }
        idle()
        assertEquals(setOf("station_content"), activity.banners.keys)
        assertTrue(activity.scriptsWith("content_footer").isEmpty())
    }
}
