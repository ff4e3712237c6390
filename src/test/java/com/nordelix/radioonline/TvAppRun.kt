package com.nordelix.radioonline

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsetsController
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start command. Robolectric stands for the TV: TvMainActivity is launched from the
 * manifest, then each line of the file named by -Dinput plays a part of the outside world (the page,
 * the remote, the WebView, the notification, time, the lifecycle), and what the app did in answer
 * is printed.
 */
@RunWith(RobolectricTestRunner::class)
class TvAppRun {
    private lateinit var controller: ActivityController<out Activity>
    private val activity get() = controller.get()
    private var resumed = true
    private var service: ServiceController<PlaybackNotificationService>? = null
    private var serviceStarts = 0
    private var scriptsShown = 0
    private val dialogsShown = mutableSetOf<Any>()
    private val shownState = mutableMapOf<String, String>()

    @Test
    fun run() {
        val input = File(System.getProperty("input") ?: "src/test/java/com/nordelix/radioonline/sample-session.txt")
        controller = launchFromManifest()
        println("launched ${activity.javaClass.simpleName}")
        report()
        for (line in input.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            if (activity.isDestroyed) break
            println("> $line")
            try { act(line) } catch (e: Exception) { println("  cannot do this line: $e") }
            idle()
            report()
        }
        if (activity.isDestroyed) println("the app has ended")
    }

    private fun act(line: String) {
        val word = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "").trim()
        val client = shadowOf(activity.web).webViewClient
        when (word) {
            "key" -> KeyEvent.keyCodeFromString("KEYCODE_$arg").takeIf { it != KeyEvent.KEYCODE_UNKNOWN }?.let { activity.press(it) }
                ?: error("no key $arg")
            "answer" -> activity.recorder.pendingAnswer?.also { activity.recorder.pendingAnswer = null }?.onReceiveValue(arg)
                ?: println("  no script waits for an answer")
            "started" -> client.onPageStarted(activity.web, arg, null)
            "finished" -> {
                // A finished page becomes the WebView's current history entry.
                if (activity.web.copyBackForwardList().currentItem?.url != arg) shadowOf(activity.web).pushEntryToHistory(arg)
                client.onPageFinished(activity.web, arg)
            }
            "failed" -> client.onReceivedError(activity.web, pageRequest(arg), PageError())
            "link" -> if (!client.shouldOverrideUrlLoading(activity.web, pageRequest(arg))) activity.web.loadUrl(arg)
            "choose" -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(arg.toInt())
            "button" -> ShadowAlertDialog.getLatestAlertDialog().getButton(DIALOG_BUTTONS.getValue(arg)).performClick()
            "command" -> notificationButton(arg).send()
            "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(arg.toLong()))
            "resume" -> controller.resume().also { resumed = true }
            "pause" -> controller.pause().also { resumed = false }
            "finish" -> activity.finish()
            else -> if (line.startsWith("{")) activity.postFromPage(line) else error("unknown line")
        }
    }

    private fun notificationButton(command: String) = shadowOf(service?.get() ?: error("no notification")).lastForegroundNotification.actions
        .map { it.actionIntent }.firstOrNull { shadowOf(it).savedIntent.getStringExtra("command") == command }
        ?: error("the notification has no $command button")

    private fun report() {
        if (activity.isFinishing && !activity.isDestroyed) {
            if (resumed) controller.pause()
            controller.stop().destroy()
            println("  activity finished")
        }
        val scripts = activity.recorder.scripts
        scripts.drop(scriptsShown).forEach { println("  script: ${it.replace(Regex("\\s+"), " ")}") }
        scriptsShown = scripts.size
        val app = shadowOf(activity.application)
        generateSequence { app.nextStartedService }.forEach(::handToService)
        generateSequence { app.nextStoppedService }.forEach { _ ->
            service?.destroy()
            service = null
            println("  service stopped")
        }
        generateSequence { app.nextStartedActivity }.forEach { println("  activity started: ${describe(it)}") }
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().filter(dialogsShown::add).forEach { dialog ->
            val shadow = shadowOf(dialog)
            val buttons = DIALOG_BUTTONS.mapNotNull { (name, which) -> dialog.getButton(which)?.takeIf { it.visibility == View.VISIBLE }?.let { "$name=${it.text}" } }
            println("  dialog: ${shadow.title} | ${shadow.message ?: shadow.items?.joinToString(" / ")} | ${buttons.joinToString()}")
        }
        if (activity.isDestroyed) return
        val window = activity.window
        changed("loaded", activity.recorder.lastLoadedUrl)
        changed("history back", activity.recorder.goBackInvocations.toString())
        changed("reloads", "${activity.recorder.reloadInvocations}, cache mode ${activity.web.settings.cacheMode}")
        changed("soft keyboard", shadowOf(activity.getSystemService(InputMethodManager::class.java)).isSoftInputVisible.toString())
        changed("keep screen on", activity.keepsScreenOn.toString())
        val darkIcons = window.insetsController?.systemBarsAppearance?.and(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0
        changed("bars", "#%06X, dark icons %s".format(window.statusBarColor and 0xFFFFFF, darkIcons))
        val holders = activity.banners
        changed("banners", holders.map { (slot, holder) ->
            val place = holder.layoutParams as FrameLayout.LayoutParams
            "$slot at ${place.leftMargin},${place.topMargin} ${place.width}x${place.height} " + if (holder.visibility == View.VISIBLE) "shown" else "hidden"
        }.joinToString("; ").ifEmpty { "none" })
        val focused = activity.currentFocus
        changed("focus", holders.entries.firstOrNull { (_, holder) -> generateSequence(focused) { it.parent as? View }.any { it === holder } }
            ?.let { "banner ${it.key}" } ?: if (focused === activity.web) "page" else focused.toString())
    }

    private fun handToService(intent: Intent) {
        println("  service: ${describe(intent)}")
        val controller = service ?: Robolectric.buildService(PlaybackNotificationService::class.java, intent).create().also { service = it }
        controller.withIntent(intent).startCommand(0, ++serviceStarts)
        val notification = shadowOf(controller.get()).lastForegroundNotification ?: return
        val extras = notification.extras
        println("  notification: ${extras.getCharSequence(Notification.EXTRA_TITLE)} | ${extras.getCharSequence(Notification.EXTRA_TEXT)} | " +
            notification.actions.joinToString { "${it.title}=${shadowOf(it.actionIntent).savedIntent.getStringExtra("command")}" })
    }

    private fun changed(what: String, value: String?) {
        if (shownState.put(what, value.toString()) != value.toString()) println("  $what: $value")
    }

    private fun describe(intent: Intent): String = "${intent.action} ${describe(intent.extras)}"

    private fun describe(extras: Bundle?): String = extras?.keySet()?.sorted()?.joinToString(", ", "{", "}") { key ->
        @Suppress("DEPRECATION")
        val value = extras.get(key)
        "$key=" + if (value is Intent) describe(value) else value
    } ?: "{}"

    private companion object {
        val DIALOG_BUTTONS = mapOf(
            "positive" to DialogInterface.BUTTON_POSITIVE,
            "negative" to DialogInterface.BUTTON_NEGATIVE,
            "neutral" to DialogInterface.BUTTON_NEUTRAL
        )
    }
}
