/*
 * Sets up the ad and billing hooks for a free Kindle build that shows no ads and reports a
 * subscription. It also stops the app from being used once its distribution deadline has passed.
 * Lifecycle calls from the FennoRia activity are passed to a lazily built AdDelegate, always with
 * ads disabled. The activity's logger replaces a placeholder in onCreate, so onCreate should run
 * before anything first touches mAdDelegate.
 */
package com.fennoria.main_kindle

import android.app.Activity
import android.content.res.Configuration
import com.fennoria.FennoRia
import com.fennoria.ads.AdDelegate
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.core.C
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.main.FennoRiaAdDelegate
import com.fennoria.main_kindle_free.R
import com.fennoria.shared_api.BillingDelegate
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class FennoRiaAdDelegateKindleFreeImpl : FennoRiaAdDelegate, KoinComponent {
    /**
     * Starts as an empty-tag logger and is replaced by the activity's logger in onCreate.
     */
    private var logger = MyLogger("")

    /**
     * The lazy block reads logger only once, at first access, so any earlier use keeps the
     * AdDelegate bound to the placeholder logger.
     */
    private val mAdDelegate: AdDelegate by lazy {
        AdDelegate(logger)
    }

    override val billingDelegate: BillingDelegate by inject()
    override val additionalAdInfo: String
        get() = mAdDelegate.getAdditionalAdInfo()

    /**
     * These fixed answers mean that every isEnableAd() passed to mAdDelegate below is false.
     */
    override fun hasSubscription(): Boolean {
        return true
    }

    override fun isEnableAd(): Boolean {
        return false
    }

    override fun onConfigurationChanged(tp: FennoRia, newConfig: Configuration) {
        mAdDelegate.updateAdVisibilityByRotation(
            tp,
            isEnableAd(),
            newConfig,
            tp.binding.adArea
        )
    }

    override fun onCreate(tp: FennoRia) {
        logger = tp.logger

        val now = System.currentTimeMillis()
        val limitedTime = FlavorConstantsKindleFreeImpl.limitedTime
        logger.dd("limitedTime[$limitedTime], now[$now]")
        // Both values are epoch milliseconds, and only a strictly later time triggers the dialog,
        // so now equal to limitedTime still passes. The activity keeps running behind the dialog
        // until OK calls finish().
        if (now > limitedTime) {
            // 配布期限を過ぎている → 起動できない
            // アラートを表示
            tp.createIconAlertDialogBuilderFromIconProvider().apply {
                setIcon(R.drawable.ic_launcher)
                setTitle(R.string.expiration_date_exceeded)
                setMessage(R.string.expiration_date_exceeded_message)
                setPositiveButton(R.string.common_ok) { tp.finish() }
            }.show()
        }
    }

    override fun onCreateAdView(tp: FennoRia) {
        mAdDelegate.createAdView(
            tp,
            tp.lifecycle,
            isEnableAd(),
            tp.binding.adArea,
            CoroutineTarget(tp, tp.coroutineContext)
        )
    }

    override fun onHomeRun(tp: FennoRia, totalUnreadCount: Int) {
        logger.d("onHomeRun[$totalUnreadCount]")
    }

    override fun onStart(tp: FennoRia) {
        logger.dd("")
        // Never true in this build, so the ad delegate's onStart is not called.
        if (isEnableAd()) {
            mAdDelegate.onStart(tp, tp.binding.adArea)
        }
    }

    override fun onFennoRiaPageLoaded() {
        mAdDelegate.onFennoRiaPageLoaded()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // The placeholder is filled with the milliseconds elapsed since C.sStartedAt.
        logger.ddWithElapsedTime("[{elapsed}ms] (hasFocus=${if (hasFocus) "true" else "false"})", C.sStartedAt)
        mAdDelegate.onWindowFocusChanged(hasFocus)
    }

    @Suppress("UNUSED_PARAMETER")
    override fun showReviewDialogForDebug(activity: Activity) {
        // no operation
    }
}
