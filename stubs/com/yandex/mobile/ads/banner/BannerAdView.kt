// Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): a banner that fills
// with a plain placeholder for ad unit ids of the SDK's form, with no network.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import kotlin.math.roundToInt

class BannerAdSize private constructor(val widthDp: Int, val heightDp: Int) {
    companion object {
        // The placeholder takes the whole width and the largest height allowed.
        fun inline(context: Context, width: Int, maxHeight: Int) = BannerAdSize(width, maxHeight)
    }
}

interface BannerAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdRequestError)
    fun onAdClicked()
    fun onImpression(impressionData: ImpressionData?)
}

class BannerAdView(context: Context) : FrameLayout(context) {
    private var adSize: BannerAdSize? = null
    private var listener: BannerAdEventListener? = null
    private var destroyed = false

    fun setAdSize(size: BannerAdSize) {
        adSize = size
    }

    fun setBannerAdEventListener(listener: BannerAdEventListener?) {
        this.listener = listener
    }

    // The answer comes later on the main thread, never inside the call.
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            val listener = listener?.takeUnless { destroyed } ?: return@post
            val size = adSize
            when {
                size == null -> listener.onAdFailedToLoad(AdRequestError("no ad size set"))
                request.adUnitId != DEMO_AD_UNIT_ID && !AD_UNIT_ID_PATTERN.matches(request.adUnitId) ->
                    listener.onAdFailedToLoad(AdRequestError("unknown ad unit id ${request.adUnitId}"))
                else -> {
                    val density = resources.displayMetrics.density
                    val placeholder = View(context).apply { setBackgroundColor(Color.rgb(255, 179, 0)) }
                    removeAllViews()
                    addView(placeholder, LayoutParams((size.widthDp * density).roundToInt(), (size.heightDp * density).roundToInt()))
                    listener.onAdLoaded()
                }
            }
        }
    }

    fun destroy() {
        destroyed = true
        listener = null
        removeAllViews()
    }

    private companion object {
        const val DEMO_AD_UNIT_ID = "demo-banner-yandex"
        val AD_UNIT_ID_PATTERN = Regex("^R-M-[0-9]+-[0-9]+$")
    }
}
