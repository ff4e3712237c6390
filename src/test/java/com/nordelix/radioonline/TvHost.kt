package com.nordelix.radioonline

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.webkit.WebViewCompat
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

// The host's part in the tests and in TvAppRun: launching the app as Android does, and the page,
// the WebView and the remote acting on it.

/**
 * Keeps every script the app evaluates, and the last one whose answer it waits for; fills the space
 * its parent gives it, as a WebView does.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView
    val scripts = mutableListOf<String>()
    var pendingAnswer: ValueCallback<String>? = null

    // The host's WebView provider does none of a View's own measuring, layout and focus: these
    // run View's and ViewGroup's code as Chromium's WebView does.
    @Implementation
    protected fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = reflector(ViewCode::class.java, view).onMeasure(widthMeasureSpec, heightMeasureSpec)

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int) = reflector(ViewCode::class.java, view).setFrame(left, top, right, bottom)

    @Implementation
    protected fun requestFocus(direction: Int, previouslyFocusedRect: Rect?) = reflector(ViewGroupCode::class.java, view).requestFocus(direction, previouslyFocusedRect)

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        if (callback != null) pendingAnswer = callback
        super.evaluateJavascript(script, callback)
    }
}

@ForType(View::class)
interface ViewCode {
    @Direct fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
    @Direct fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
}

@ForType(ViewGroup::class)
interface ViewGroupCode {
    @Direct fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean
}

const val SITE_ORIGIN = "https://station-portal.example"

/** Starts the activity that the manifest gives the TV launcher. */
fun launchFromManifest(): ActivityController<out Activity> {
    val context = RuntimeEnvironment.getApplication()
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(context.packageName)
    val info = context.packageManager.queryIntentActivities(intent, 0).single().activityInfo
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(info.name) as Class<Activity>
    val controller = Robolectric.buildActivity(activityClass, intent.setClassName(context, info.name)).setup()
    // Activity.getCurrentFocus answers from the window's focus, as on a device.
    val activity = controller.get()
    idle()
    shadowOf(activity).setCurrentFocus(activity.window.currentFocus)
    activity.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, focused -> shadowOf(activity).setCurrentFocus(focused) }
    return controller
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

val Activity.web: WebView get() = (this as MainActivity).webView
val Activity.recorder: RecordingWebView get() = Shadow.extract(web)

/** The banner holders over the page, by slot, as YandexTvAdsController keeps them. */
val Activity.banners: Map<String, FrameLayout>
    get() = getField<Map<String, Any>>(getField<Any>(this, "adsController"), "sessions").mapValues { getField(it.value, "holder") }

val Activity.keepsScreenOn: Boolean get() = window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

fun Activity.scriptsWith(text: String) = recorder.scripts.filter { text in it }

fun Activity.postFromPage(data: String, origin: String = SITE_ORIGIN, mainFrame: Boolean = true) {
    WebViewCompat.postMessageFromPage(web, "RadioTVApp", data, Uri.parse(origin), mainFrame)
    idle()
}

fun adSlot(slot: String, group: String = "TV_CONTENT_FOOTER", adUnitId: String = "R-M-1-2", x: Int = 10, visible: Boolean = true): JSONObject =
    JSONObject().put("slot", slot).put("group", group).put("adUnitId", adUnitId)
        .put("rect", JSONObject().put("x", x).put("y", 20).put("width", 100).put("height", 60).put("visible", visible))

/** A native-mode payload for a 160 x 235 page viewport: half the host's 320 x 470 px WebView. */
fun slotsPayload(vararg slots: JSONObject): String =
    JSONObject().put("nativeMode", true).put("viewport", JSONObject().put("width", 160).put("height", 235)).put("slots", JSONArray(slots.toList())).toString()

fun adsMessage(payload: String): String = JSONObject().put("type", "ads_slots").put("payload", payload).toString()

/** The remote presses and releases a key; answers whether the activity consumed the press. */
fun Activity.press(keyCode: Int): Boolean {
    val consumed = dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    idle()
    return consumed
}

fun pageRequest(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

class PageError : WebResourceError() {
    override fun getErrorCode() = -2
    override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
}
