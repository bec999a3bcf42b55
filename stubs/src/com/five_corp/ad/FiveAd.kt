// Stand-in for the Five (LINE) ad SDK, an ad service that is not served here and not rebuilt:
// only the members this program calls, under the names it calls. No ad server stands behind it:
// a load ends in a no-ad error.
package com.five_corp.ad

import android.content.Context
import android.view.View
import java.util.EnumSet

enum class FiveAdFormat { CUSTOM_LAYOUT }

class FiveAdConfig(val appId: String) {
    var formats: EnumSet<FiveAdFormat> = EnumSet.noneOf(FiveAdFormat::class.java)

    /** Whether test ads are asked for. */
    var c = false
}

object FiveAd {
    private var config: FiveAdConfig? = null

    fun isInitialized() = config != null

    fun initialize(context: Context, config: FiveAdConfig) {
        this.config = config
    }
}

interface FiveAdInterface {
    val fiveAdTag: String?
    val slotId: String
    val state: String
    val creativeType: String

    /** Whether the ad plays its sound. */
    fun a(): Boolean
}

interface FiveAdListener {
    enum class ErrorCode { NO_AD, NETWORK_ERROR }

    fun onFiveAdClick(fai: FiveAdInterface)
    fun onFiveAdClose(fai: FiveAdInterface)
    fun onFiveAdImpressionImage(fai: FiveAdInterface)
    fun onFiveAdLoad(fai: FiveAdInterface)
    fun onFiveAdError(fai: FiveAdInterface, errorCode: ErrorCode)
    fun onFiveAdPause(fai: FiveAdInterface)
    fun onFiveAdRecover(fai: FiveAdInterface)
    fun onFiveAdReplay(fai: FiveAdInterface)
    fun onFiveAdResume(fai: FiveAdInterface)
    fun onFiveAdStall(fai: FiveAdInterface)
    fun onFiveAdStart(fai: FiveAdInterface)
    fun onFiveAdViewThrough(fai: FiveAdInterface)
}

class FiveAdCustomLayout(context: Context, override val slotId: String, val widthPx: Int) : View(context), FiveAdInterface {
    private var listener: FiveAdListener? = null
    override val fiveAdTag: String? = null
    override var state = "NOT_LOADED"
        private set
    override val creativeType = "NOT_LOADED"

    override fun a() = false

    fun setListener(listener: FiveAdListener) {
        this.listener = listener
    }

    /** Loads an ad. */
    fun d() {
        state = "ERROR"
        listener?.onFiveAdError(this, FiveAdListener.ErrorCode.NO_AD)
    }
}
