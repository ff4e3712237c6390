package com.nordelix.radioonline

import android.app.Notification
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackNotificationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildService(PlaybackNotificationService::class.java).create()
    private val service = controller.get()

    private fun start(action: String, extras: Intent.() -> Unit = {}) =
        controller.withIntent(Intent(app, PlaybackNotificationService::class.java).setAction("com.nordelix.radioonline.action.$action").apply(extras)).startCommand(0, 1)

    private fun passMinutes(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
    private fun stopsSent() = shadowOf(app).broadcastIntents.count { it.getStringExtra("command") == "stop" && it.`package` == app.packageName }
    private fun sleepIn(minutes: Long) = start("SET_SLEEP_TIMER") { putExtra("sleep_end_at", System.currentTimeMillis() + minutes * 60_000L) }

    @Test
    fun everyForegroundStartPostsTheCurrentNotification() {
        sleepIn(10)
        var notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))
        assertNull(notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        start("UPDATE_PLAYBACK") { putExtra("station", "A").putExtra("track", "B").putExtra("playing", false) }
        notification = shadowOf(service).lastForegroundNotification
        assertEquals(listOf("play", "stop"), notification.actions.map { shadowOf(it.actionIntent).savedIntent.getStringExtra("command") })
        assertEquals(TvMainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun sleepTimerIsRescheduledCancelledAndDroppedOnDestroy() {
        sleepIn(10)
        sleepIn(20)
        passMinutes(11)
        assertEquals(0, stopsSent())
        passMinutes(10)
        assertEquals(1, stopsSent())
        passMinutes(60)
        assertEquals(1, stopsSent())
        sleepIn(10)
        start("CANCEL_SLEEP_TIMER")
        passMinutes(11)
        assertEquals(1, stopsSent())
        sleepIn(20)
        controller.destroy()
        passMinutes(60)
        assertEquals(1, stopsSent())
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}
