// Stand-in for Amazon Publisher Services (header bidding), an ad service that is not served here
// and not rebuilt: only the members this program calls. No bidder stands behind it: every bid
// request fails.
package com.amazon.device.ads

import android.content.Context

enum class MRAIDPolicy { CUSTOM }

class AdError(val message: String) {
    override fun toString() = message
}

class DTBAdSize(val width: Int, val height: Int, val slotUUID: String)

class DTBAdResponse(val bidId: String)

interface DTBAdCallback {
    fun onSuccess(dtbAdResponse: DTBAdResponse)
    fun onFailure(adError: AdError)
}

object AdRegistration {
    fun getInstance(appKey: String, context: Context): AdRegistration = this
    fun setMRAIDSupportedVersions(versions: Array<String>) {}
    fun setMRAIDPolicy(policy: MRAIDPolicy) {}
}

class DTBAdRequest {
    private var sizes: List<DTBAdSize> = emptyList()
    private var autoRefreshSeconds = 0

    fun setSizes(vararg sizes: DTBAdSize) {
        this.sizes = sizes.toList()
    }

    fun setAutoRefresh(seconds: Int) {
        autoRefreshSeconds = seconds
    }

    fun loadAd(callback: DTBAdCallback) {
        callback.onFailure(AdError("NO_FILL"))
    }

    fun stop() {}
}
