/*
 * Defines the contract that a banner implementation follows: createAdView builds the ad in a given
 * area, lifecycle events arrive through the on-methods, and getAdditionalInfo reports a short
 * source key.
 */
package com.fennoria.ads

import android.app.Activity
import android.widget.RelativeLayout
import jp.quasatro.util.MyLogger

abstract class AdWrapper(val logger: MyLogger) {

    // 広告ライフサイクルイベント対応
    abstract fun createAdView(activity: Activity, adArea: RelativeLayout)

    abstract fun startAd(activity: Activity)

    abstract fun onDestroy()
    abstract fun onStop()
    abstract fun onStart(activity: Activity, adArea: RelativeLayout)
    abstract fun onWindowFocusChanged(hasFocus: Boolean)
    abstract fun onPause()
    abstract fun onResume()

    abstract fun getAdditionalInfo(): String
}
