// Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): the request and
// result types YandexTvAdsController uses.
package com.yandex.mobile.ads.common

class AdRequest private constructor(val adUnitId: String) {
    class Builder(private val adUnitId: String) {
        fun build() = AdRequest(adUnitId)
    }
}

class AdRequestError(val description: String)

interface ImpressionData
