// Stand-in for Google Mobile Ads' Ad Manager view and request, an ad service that is not served
// here and not rebuilt: only the members this program calls. A load always ends in a no-fill error.
package com.google.android.gms.ads.admanager

import android.content.Context
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError

class AdManagerAdRequest private constructor() {
    class Builder {
        fun build() = AdManagerAdRequest()
    }
}

class AdManagerAdView(context: Context) : View(context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    private var adSizes: List<AdSize> = emptyList()

    fun setAdSizes(vararg sizes: AdSize) {
        adSizes = sizes.toList()
    }

    fun loadAd(@Suppress("UNUSED_PARAMETER") request: AdManagerAdRequest) {
        adListener?.onAdFailedToLoad(LoadAdError(3, "No fill"))
    }

    fun resume() {}
    fun pause() {}
    fun destroy() {}
}
