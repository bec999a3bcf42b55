/*
 * Shows a Google Ad Manager banner inside a caller-supplied RelativeLayout and passes activity
 * lifecycle calls on to it. createAdView builds the view, stores it in mAdXAdView, pins it
 * top-center in adArea and attaches a listener. The listener sends clicks, impressions and load
 * failures to analytics. Then it requests an ad. The lifecycle methods act only while mAdXAdView
 * is set, so before createAdView, or after a SecurityException clears it, they do nothing.
 */
package com.fennoria.ads

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView

import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.shared_core.util.adutil.AdUtil

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AdXWrapper(logger: MyLogger) : AdWrapper(logger), KoinComponent {
    /**
     * Set when createAdView runs and reset to null if loadAd throws SecurityException; onResume,
     * onPause and onDestroy check it before touching the view.
     */
    private var mAdXAdView: AdManagerAdView? = null
    private val firebaseAnalytics by inject<FirebaseAnalyticsCompat>()

    @SuppressLint("MissingPermission")
    @Suppress("DEPRECATION")
    override fun createAdView(activity: Activity, adArea: RelativeLayout) {
        AdManagerAdView(activity).also { adView ->
            mAdXAdView = adView
            adView.adUnitId = "YOUR_ADX_AD_UNIT_ID"
            adView.setAdSizes(AdSize.BANNER)

            // Width wraps the content and height is fixed at 50dp converted to pixels, the height
            // of the AdSize.BANNER format chosen above.
            val rl = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, TkUtil.dipToPixel(activity, 50))
            rl.addRule(RelativeLayout.CENTER_HORIZONTAL)
            rl.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            adArea.addView(adView, rl)

            val adRequest = AdManagerAdRequest.Builder().build()

            // The listener is attached before loadAd is called, so load results from this request
            // reach it.
            adView.adListener = object : AdListener() {
                override fun onAdClicked() {
                    super.onAdClicked()
                    firebaseAnalytics.selectItem("/ad_event/adx/clicked")
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    super.onAdFailedToLoad(error)
                    val errorCode = error.code
                    // AdUtil turns the numeric code into a reason string. That string goes into
                    // both the log line and the analytics event path, giving each reason its own
                    // event name.
                    val errorReason = AdUtil.adMobErrorCodeToMessage(errorCode)
                    val errorMessage = "AdX: onAdFailedToLoad[${errorCode}][${errorReason}]"
                    logger.e(errorMessage)

                    firebaseAnalytics.selectItem("/ad_event/adx/error/${errorReason}")
                    AdUtil.addErrorTextViewIfDebugMode(adArea, errorMessage, activity)
                }

                override fun onAdImpression() {
                    super.onAdImpression()
                    logger.d("AdX ad onAdImpression")
                    firebaseAnalytics.selectItem("/ad_event/adx/impression")
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    logger.d("AdX ad onAdLoaded")
                }
            }

            // The view has already been added to adArea at this point, so on failure the whole
            // area is hidden rather than the view being removed.
            try {
                adView.loadAd(adRequest)
            } catch (e: SecurityException) {
                // Missing permission: drop the ad view and hide the ad area
                mAdXAdView = null
                adArea.visibility = View.GONE
            }
        }
    }

    override fun startAd(activity: Activity) {
    }

    override fun onStart(activity: Activity, adArea: RelativeLayout) {
    }

    override fun getAdditionalInfo(): String {
        return ""
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
    }

    override fun onResume() {
        // The null check plus the safe call mean resume is skipped when no view was created or the
        // load hit a SecurityException; onPause and onDestroy follow the same rule.
        if (mAdXAdView != null) {
            logger.dd("AdX ad resume")
            mAdXAdView?.resume()
        }
    }

    override fun onPause() {
        if (mAdXAdView != null) {
            logger.dd("AdX ad pause")
            mAdXAdView?.pause()
        }
    }

    override fun onDestroy() {
        if (mAdXAdView != null) {
            logger.dd("AdX ad destroy")
            mAdXAdView?.destroy()
        }
    }

    override fun onStop() {
    }

}
