// Stand-in for the AdGeneration SDK, an ad service that is not served here and not rebuilt: only
// the members this program calls. No ad server stands behind it: start() ends in a no-ad error.
package com.socdm.d.adgeneration

import android.content.Context
import android.view.View
import com.amazon.device.ads.DTBAdResponse

object ADGSettings {
    fun setIsSSL(isSSL: Boolean) {}
}

class ADGConsts {
    enum class ADGErrorCode { EXCEED_LIMIT, NEED_CONNECTION, NO_AD, UNKNOWN }
}

abstract class ADGListener {
    abstract fun onReceiveAd()
    open fun onFailedToReceiveAd(adgErrorCode: ADGConsts.ADGErrorCode?) {}
    open fun onClickAd() {}
}

class ADG(context: Context) : View(context) {
    enum class AdFrameSize { SP }

    private var listener: ADGListener? = null
    private var locationId = ""

    fun setLocationId(locationId: String) {
        this.locationId = locationId
    }

    fun setAdFrameSize(size: AdFrameSize) {}

    fun setAdListener(listener: ADGListener) {
        this.listener = listener
    }

    fun addHeaderBiddingParamsWithAmznAdResponse(response: DTBAdResponse) {}

    fun start() {
        listener?.onFailedToReceiveAd(ADGConsts.ADGErrorCode.NO_AD)
    }

    fun pause() {}
    fun stop() {}
    fun destroyAdView() {}
}
