// Stand-in for Google Mobile Ads (Ad Manager banners), an ad service that is not served here and
// not rebuilt: only the members this program calls. No ad server stands behind it: every load
// ends in a no-fill error.
package com.google.android.gms.ads

open class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}

class LoadAdError(val code: Int, val message: String)

abstract class AdListener {
    open fun onAdClicked() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdImpression() {}
    open fun onAdLoaded() {}
}
