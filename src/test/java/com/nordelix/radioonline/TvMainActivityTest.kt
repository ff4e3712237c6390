package com.nordelix.radioonline

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsetsController
import android.view.inputmethod.InputMethodManager
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class TvMainActivityTest {
    private val controller = launchFromManifest()
    private val activity: Activity = controller.get()
    private val client get() = shadowOf(activity.web).webViewClient
    private val app get() = shadowOf(activity.application)

    private fun passTime(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    private fun commands() = activity.scriptsWith("radioTVNativeCommand(").map { it.substringAfter("radioTVNativeCommand(").substringBefore(")") }
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
    private fun runService(intent: Intent) = Robolectric.buildService(PlaybackNotificationService::class.java, intent).create().startCommand(0, 1).get()

    private fun playback(station: String, track: String, playing: Boolean) =
        activity.postFromPage(JSONObject().put("type", "playback").put("station", station).put("track", track).put("playing", playing).toString())

    @Test
    fun opensTheSiteFullScreenAndRunsTheTvScripts() {
        assertEquals(activity.getString(R.string.start_url), activity.recorder.lastLoadedUrl)
        assertEquals(activity.window.decorView.width, activity.web.width)
        assertTrue(activity.scriptsWith("radioTVAppInit").isEmpty())
        passTime(250)
        assertEquals(1, activity.scriptsWith("radioTVAppInit").size)
        client.onPageFinished(activity.web, "https://station-portal.example/")
        assertEquals(2, activity.scriptsWith("radioTVAppInit").size)
        assertEquals(1, activity.scriptsWith("RadioTVNativeAds.enable()").size)
    }

    @Test
    fun bridgeTakesOnlyTrustedMainFrameJsonWithinTheLimit() {
        val message = """{"type":"playback","station":"A","playing":true}"""
        activity.postFromPage(message, origin = "https://evil.example")
        activity.postFromPage(message, origin = "http://station-portal.example")
        activity.postFromPage(message, mainFrame = false)
        activity.postFromPage("""{"type":"playback","station":"${"x".repeat(256 * 1024)}"}""")
        activity.postFromPage("{not json")
        assertNull(app.nextStartedService)
        activity.postFromPage(message, origin = "https://www.station-portal.example")
        assertEquals("A", app.nextStartedService.getStringExtra("station"))
    }

    @Test
    fun playbackReachesTheNotificationAndKeepsTheScreenOnOnlyWhilePlayingInFront() {
        playback(" ", "", playing = true)
        val intent = app.nextStartedService
        assertEquals("com.nordelix.radioonline.action.UPDATE_PLAYBACK", intent.action)
        assertTrue(activity.keepsScreenOn)
        val notification = shadowOf(runService(intent)).lastForegroundNotification
        assertEquals(activity.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Прямой эфир", notification.extras.getString(Notification.EXTRA_TEXT))
        playback("A", "B", playing = false)
        assertFalse(activity.keepsScreenOn)
        controller.pause()
        activity.postFromPage("""{"type":"playback_hint","playing":true}""")
        assertFalse(activity.keepsScreenOn)
    }

    @Test
    fun mediaKeysSendOneCommandAPressAndSwallowTheRest() {
        for (key in listOf(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
            assertTrue(activity.press(key))
        }
        assertTrue(activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY, 1)))
        assertEquals(listOf("\"play\"", "\"pause\"", "\"stop\"", "\"toggle\""), commands())
    }

    @Test
    fun notificationButtonsReachThePage() {
        playback("A", "B", playing = true)
        val notification = shadowOf(runService(app.nextStartedService)).lastForegroundNotification
        notification.actions.forEach { it.actionIntent.send() }
        idle()
        assertEquals(listOf("\"pause\"", "\"stop\""), commands())
    }

    @Test
    fun sleepTimerStopsThePlaybackThroughThePageAndCancels() {
        activity.postFromPage("""{"type":"sleep_open"}""")
        val before = System.currentTimeMillis()
        shadowOf(dialog()).clickOnItem(1)
        idle()
        val intent = app.nextStartedService
        val endAt = intent.getLongExtra("sleep_end_at", 0)
        assertTrue(endAt - 30 * 60_000L in before..System.currentTimeMillis())
        assertEquals(1, activity.scriptsWith("radioTVSleepTimerChanged($endAt, 30)").size)
        runService(intent)
        passTime(29 * 60_000L)
        assertTrue(commands().isEmpty())
        passTime(60_000L)
        assertEquals(listOf("\"stop\""), commands())
        activity.postFromPage("""{"type":"sleep_open"}""")
        shadowOf(dialog()).clickOnItem(7)
        idle()
        assertEquals("com.nordelix.radioonline.action.CANCEL_SLEEP_TIMER", app.nextStartedService.action)
        assertEquals(1, activity.scriptsWith("radioTVSleepTimerChanged(0, 0)").size)
    }

    @Test
    fun shareOpensAChooserOrADialog() {
        activity.postFromPage("""{"type":"share","title":"T","text":"Hi","url":""}""")
        val send = app.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Hi", send.getStringExtra(Intent.EXTRA_TEXT))
        app.checkActivities(true)
        activity.postFromPage("""{"type":"share","text":"Hi","url":"https://station-portal.example/a"}""")
        assertEquals(activity.getString(R.string.app_name), shadowOf(dialog()).title)
        assertEquals("https://station-portal.example/a", shadowOf(dialog()).message)
    }

    @Test
    fun keyboardFocusesThePageInputAndShowsAndHides() {
        val keyboard = shadowOf(activity.getSystemService(InputMethodManager::class.java))
        activity.postFromPage("""{"type":"keyboard_show"}""")
        passTime(100)
        assertEquals(1, activity.scriptsWith("getElementById(\"story\")").size)
        assertTrue(keyboard.isSoftInputVisible)
        activity.postFromPage("""{"type":"keyboard_hide"}""")
        assertFalse(keyboard.isSoftInputVisible)
    }

    @Test
    fun themeColoursTheBarsAndBackground() {
        activity.postFromPage("""{"type":"theme","color":"#112233","darkIcons":true}""")
        activity.postFromPage("""{"type":"theme","color":"not a colour","darkIcons":false}""")
        val color = 0xFF112233.toInt()
        assertEquals(color, activity.window.statusBarColor)
        assertEquals(color, activity.window.navigationBarColor)
        assertEquals(color, ((activity.web.parent as View).background as ColorDrawable).color)
        val lightBars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        assertEquals(lightBars, activity.window.insetsController!!.systemBarsAppearance and lightBars)
    }

    @Test
    fun nativeAdsArePlacedShownReportedAndCleared() {
        activity.postFromPage(adsMessage(slotsPayload(adSlot("content_footer"), adSlot("sidebar_regular", "TV_SIDEBAR_REGULAR", adUnitId = ""))))
        idle()
        val loaded = activity.banners.getValue("content_footer")
        assertEquals(View.VISIBLE, loaded.visibility)
        assertEquals(listOf(20, 40, 200, 120), (loaded.layoutParams as android.widget.FrameLayout.LayoutParams).let { listOf(it.leftMargin, it.topMargin, it.width, it.height) })
        assertEquals(1, activity.scriptsWith("setSlotState(\"content_footer\", \"loaded\")").size)
        assertEquals(1, activity.scriptsWith("setSlotHeight(\"content_footer\", 60.00)").size)
        assertEquals(View.INVISIBLE, activity.banners.getValue("sidebar_regular").visibility)
        assertEquals(1, activity.scriptsWith("setSlotState(\"sidebar_regular\", \"error\")").size)
        activity.postFromPage(adsMessage(slotsPayload(adSlot("content_footer"), adSlot("station_content", "TV_STATION_CONTENT"))))
        idle()
        assertEquals(setOf("content_footer", "station_content"), activity.banners.keys)
        client.onPageStarted(activity.web, "https://station-portal.example/next", null)
        assertTrue(activity.banners.isEmpty())
    }

    @Test
    fun focusMovesIntoALoadedBannerAndLeavesThroughThePage() {
        activity.postFromPage(adsMessage(slotsPayload(adSlot("content_footer"))))
        idle()
        activity.postFromPage("""{"type":"focus_ad","slot":"content_footer"}""")
        val holder = activity.banners.getValue("content_footer")
        assertTrue(holder.hasFocus())
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)))
        assertTrue(activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 1)))
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)))
        assertEquals(1, activity.scriptsWith("focusAfterNativeAd(\"content_footer\", \"up\")").size)
        assertTrue(activity.web.hasFocus())
        activity.postFromPage("""{"type":"focus_ad","slot":"content_footer"}""")
        activity.press(KeyEvent.KEYCODE_BACK)
        assertEquals(1, activity.scriptsWith("focusNativeAdPlaceholder(\"content_footer\")").size)
        assertTrue(activity.scriptsWith("closePopup").isEmpty())
    }

    @Test
    fun backClosesAPopupThenGoesBackThenFinishes() {
        shadowOf(activity.web).pushEntryToHistory("https://station-portal.example/")
        shadowOf(activity.web).pushEntryToHistory("https://station-portal.example/news")
        activity.press(KeyEvent.KEYCODE_BACK)
        activity.recorder.pendingAnswer!!.onReceiveValue("true")
        activity.press(KeyEvent.KEYCODE_BACK)
        activity.recorder.pendingAnswer!!.onReceiveValue("false")
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.press(KeyEvent.KEYCODE_BACK)
        activity.recorder.pendingAnswer!!.onReceiveValue("false")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun oneBackQueryAtATimeAndStaleAnswersAreIgnored() {
        activity.press(KeyEvent.KEYCODE_BACK)
        activity.press(KeyEvent.KEYCODE_BACK)
        assertEquals(1, activity.scriptsWith("closePopup").size)
        val stale = activity.recorder.pendingAnswer!!
        client.onPageStarted(activity.web, "https://station-portal.example/next", null)
        stale.onReceiveValue("false")
        assertFalse(activity.isFinishing)
        activity.press(KeyEvent.KEYCODE_BACK)
        assertEquals(2, activity.scriptsWith("closePopup").size)
    }

    @Test
    fun siteLinksStayOtherWebLinksShowTheHostOtherSchemesAreIgnored() {
        assertFalse(client.shouldOverrideUrlLoading(activity.web, pageRequest("https://www.station-portal.example/news")))
        assertTrue(client.shouldOverrideUrlLoading(activity.web, pageRequest("mailto:a@b.example")))
        assertNull(dialog())
        assertTrue(client.shouldOverrideUrlLoading(activity.web, pageRequest("https://other.example/page")))
        assertEquals(activity.getString(R.string.external_link_title), shadowOf(dialog()).title)
        assertTrue(shadowOf(dialog()).message.endsWith("other.example"))
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun resumeSyncsPauseClearsTheScreenFinishingDestroyStopsTheService() {
        assertEquals(1, activity.scriptsWith("radioTVPlaybackSync").size)
        playback("A", "B", playing = true)
        activity.postFromPage(adsMessage(slotsPayload(adSlot("content_footer"))))
        controller.pause()
        assertFalse(activity.keepsScreenOn)
        controller.resume()
        assertEquals(2, activity.scriptsWith("radioTVPlaybackSync").size)
        activity.finish()
        controller.pause().stop().destroy()
        assertEquals(PlaybackNotificationService::class.java.name, app.nextStoppedService.component!!.className)
        assertTrue(app.registeredReceivers.isEmpty())
        assertTrue(activity.banners.isEmpty())
        assertTrue(shadowOf(activity.web).wasDestroyCalled())
    }

    @Test
    fun mainFrameLoadFailureClearsAndOffersRetryOrTheCachedPage() {
        playback("A", "B", playing = true)
        activity.postFromPage(adsMessage(slotsPayload(adSlot("content_footer"))))
        client.onReceivedError(activity.web, pageRequest("https://station-portal.example/x", mainFrame = false), PageError())
        assertNull(dialog())
        client.onReceivedError(activity.web, pageRequest("https://station-portal.example/x"), PageError())
        idle()
        assertFalse(activity.keepsScreenOn)
        assertTrue(activity.banners.isEmpty())
        assertEquals(activity.getString(R.string.network_error_title), shadowOf(dialog()).title)
        dialog()!!.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertEquals(android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK, activity.web.settings.cacheMode)
        assertEquals(1, shadowOf(activity.web).reloadInvocations)
    }
}
