package com.nordelix.radioonline

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsetsController
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.util.Locale

open class MainActivity : Activity() {
    lateinit var webView: WebView
        private set
    private lateinit var root: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this)
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = PlatformWebViewClient()
        }
        root.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(root)
        onWebViewReady(root, webView)
        val startUri = Uri.parse(getString(R.string.start_url))
        webView.loadUrl((onPlatformInternalUri(startUri) ?: startUri).toString())
        onNativeUiReady()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!onPlatformBackPressed()) super.onBackPressed()
    }

    override fun onDestroy() {
        onPlatformDestroy()
        webView.destroy()
        super.onDestroy()
    }

    fun applyNativeTheme(color: String, darkIcons: Boolean) {
        // A colour that Color.parseColor can't read changes nothing.
        val parsed = try { Color.parseColor(color) } catch (_: IllegalArgumentException) { return }
        window.statusBarColor = parsed
        window.navigationBarColor = parsed
        root.setBackgroundColor(parsed)
        // Light bars carry dark icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            window.insetsController?.setSystemBarsAppearance(if (darkIcons) light else 0, light)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = if (darkIcons) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR else 0
        }
    }

    protected open fun onWebViewReady(root: FrameLayout, webView: WebView) {}
    protected open fun onNativeUiReady() {}
    protected open fun onPlatformPageStarted(url: String?) {}
    protected open fun onPlatformPageLoadFailed() {}
    protected open fun onPlatformPageFinished(view: WebView, url: String?) {}
    protected open fun onPlatformBackPressed(): Boolean = false
    protected open fun onPlatformInternalUri(uri: Uri): Uri? = null
    protected open fun onPlatformExternalUri(uri: Uri): Boolean = false
    protected open fun onPlatformDestroy() {}

    private fun isSiteHost(host: String?): Boolean {
        // The start URL's host counts with or without "www.".
        val siteHost = Uri.parse(getString(R.string.start_url)).host?.lowercase(Locale.ROOT)?.removePrefix("www.")
        return host != null && host.lowercase(Locale.ROOT).removePrefix("www.") == siteHost
    }

    private fun showNetworkErrorDialog() = AlertDialog.Builder(this)
        .setTitle(R.string.network_error_title)
        .setMessage(R.string.network_error_message)
        .setPositiveButton(R.string.retry) { _, _ -> reloadWith(WebSettings.LOAD_DEFAULT) }
        .setNeutralButton(R.string.open_cached_page) { _, _ -> reloadWith(WebSettings.LOAD_CACHE_ELSE_NETWORK) }
        .setNegativeButton(R.string.close, null)
        .show()

    private fun reloadWith(cacheMode: Int) {
        webView.settings.cacheMode = cacheMode
        webView.reload()
    }

    private inner class PlatformWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = onPlatformPageStarted(url)

        override fun onPageFinished(view: WebView, url: String?) = onPlatformPageFinished(view, url)

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (!request.isForMainFrame) return
            onPlatformPageLoadFailed()
            showNetworkErrorDialog()
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            if (isSiteHost(uri.host)) {
                // The WebView loads a site link itself unless the hook hands back another Uri.
                val replacement = onPlatformInternalUri(uri)?.takeIf { it != uri } ?: return false
                view.loadUrl(replacement.toString())
                return true
            }
            if (!onPlatformExternalUri(uri)) {
                try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Exception) {}
            }
            return true
        }
    }
}
