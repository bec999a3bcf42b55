package com.fennoria.main

import android.app.Activity
import android.content.res.Configuration
import com.fennoria.FennoRia
import com.fennoria.shared_api.BillingDelegate

/**
 * What the main screen asks of its edition about ads, billing and the edition's own start checks.
 * FennoRia calls each hook from the activity callback of the same name.
 */
interface FennoRiaAdDelegate {
    val billingDelegate: BillingDelegate
    val additionalAdInfo: String

    fun hasSubscription(): Boolean
    fun isEnableAd(): Boolean

    fun onCreate(tp: FennoRia)
    fun onCreateAdView(tp: FennoRia)
    fun onStart(tp: FennoRia)
    fun onConfigurationChanged(tp: FennoRia, newConfig: Configuration)
    fun onWindowFocusChanged(hasFocus: Boolean)
    fun onFennoRiaPageLoaded()
    fun onHomeRun(tp: FennoRia, totalUnreadCount: Int)

    fun showReviewDialogForDebug(activity: Activity)
}
