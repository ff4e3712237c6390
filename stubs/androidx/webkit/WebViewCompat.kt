// Stand-in for androidx.webkit, which no registry here serves: the WebMessageListener bridge only,
// with the members TvMainActivity calls, plus postMessageFromPage for the page's side.
package androidx.webkit

import android.net.Uri
import android.webkit.WebView
import java.util.WeakHashMap

object WebViewFeature {
    const val WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER"

    // A current WebView supports the message listener.
    @JvmStatic
    fun isFeatureSupported(feature: String) = feature == WEB_MESSAGE_LISTENER
}

class WebMessageCompat(val data: String?)

class JavaScriptReplyProxy internal constructor()

object WebViewCompat {
    fun interface WebMessageListener {
        fun onPostMessage(view: WebView, message: WebMessageCompat, sourceOrigin: Uri, isMainFrame: Boolean, replyProxy: JavaScriptReplyProxy)
    }

    private class Registration(val allowedOriginRules: Set<String>, val listener: WebMessageListener)

    private val registrations = WeakHashMap<WebView, MutableMap<String, Registration>>()

    @JvmStatic
    fun addWebMessageListener(webView: WebView, jsObjectName: String, allowedOriginRules: Set<String>, listener: WebMessageListener) {
        registrations.getOrPut(webView) { mutableMapOf() }[jsObjectName] = Registration(allowedOriginRules, listener)
    }

    /**
     * The page's side: what the page's script `jsObjectName.postMessage(data)` does in a frame of
     * sourceOrigin. As in the WebView, only an origin that matches an allowed rule reaches the listener.
     */
    @JvmStatic
    fun postMessageFromPage(webView: WebView, jsObjectName: String, data: String?, sourceOrigin: Uri, isMainFrame: Boolean) {
        val registration = registrations[webView]?.get(jsObjectName) ?: return
        if (registration.allowedOriginRules.none { matchesOriginRule(it, sourceOrigin) }) return
        registration.listener.onPostMessage(webView, WebMessageCompat(data), sourceOrigin, isMainFrame, JavaScriptReplyProxy())
    }

    // A rule is "*" or an origin "scheme://host[:port]".
    private fun matchesOriginRule(rule: String, origin: Uri): Boolean {
        if (rule == "*") return true
        val allowed = Uri.parse(rule)
        return allowed.scheme.equals(origin.scheme, true) && allowed.host.equals(origin.host, true) && allowed.port == origin.port
    }
}
