package com.fennoria.ads

import android.app.Activity
import android.content.res.Configuration
import android.view.View
import android.widget.RelativeLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.shared_core.util.adutil.AdUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig

/**
 * Manages the main screen's ad area. With ads disabled the area stays hidden and nothing else
 * happens; with ads enabled the area is shown and the ad network in use (an AdWrapper) follows
 * the screen's lifecycle.
 */
class AdDelegate(private val logger: MyLogger) {

    /**
     * The ad network showing ads in the area; none while ads are disabled.
     */
    private var mAdWrapper: AdWrapper? = null

    fun getAdditionalAdInfo(): String = mAdWrapper?.getAdditionalInfo() ?: ""

    fun createAdView(
        activity: Activity,
        lifecycle: Lifecycle,
        isEnableAd: Boolean,
        adArea: RelativeLayout,
        coroutineTarget: CoroutineTarget
    ) {
        logger.dd("isEnableAd[$isEnableAd]")
        if (!isEnableAd) {
            adArea.visibility = View.GONE
            return
        }
        adArea.visibility = View.VISIBLE
        mAdWrapper = when (AdUtil(logger).selectAdType(activity, TkConfig.debugMode.value)) {
            AdUtil.AdType.AdX -> AdXWrapper(logger)
            AdUtil.AdType.AdG_APS -> AdGenerationWrapper(logger, true)
            AdUtil.AdType.AdG_Only -> AdGenerationWrapper(logger, false)
            AdUtil.AdType.LineFive -> LineWrapper(logger)
        }
        lifecycle.addObserver(AdDelegateLifecycleObserver(this))
        coroutineTarget.launch {
            mAdWrapper?.createAdView(activity, adArea)
        }
    }

    /**
     * The area is hidden in landscape, where it would take too much of the timeline's height.
     */
    fun updateAdVisibilityByRotation(activity: Activity, isEnableAd: Boolean, newConfig: Configuration, adArea: RelativeLayout) {
        logger.dd("orientation[${newConfig.orientation}]")
        adArea.visibility = if (isEnableAd && newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (adArea.visibility == View.VISIBLE) {
            mAdWrapper?.startAd(activity)
        }
    }

    fun onStart(activity: Activity, adArea: RelativeLayout) {
        mAdWrapper?.onStart(activity, adArea)
    }

    fun onFennoRiaPageLoaded() {
        logger.dd("")
    }

    fun onWindowFocusChanged(hasFocus: Boolean) {
        mAdWrapper?.onWindowFocusChanged(hasFocus)
    }

    companion object {
        /**
         * Forwards the screen's lifecycle to the ad network (AdDelegateLifecycleObserver).
         */
        @JvmStatic
        fun onLifecycleEvent(adDelegate: AdDelegate, owner: LifecycleOwner, event: Lifecycle.Event) {
            adDelegate.logger.dd("${owner.lifecycle.currentState}: $event")
            val adWrapper = adDelegate.mAdWrapper ?: return
            when (event) {
                Lifecycle.Event.ON_RESUME -> adWrapper.onResume()
                Lifecycle.Event.ON_PAUSE -> adWrapper.onPause()
                Lifecycle.Event.ON_STOP -> adWrapper.onStop()
                Lifecycle.Event.ON_DESTROY -> adWrapper.onDestroy()
                else -> {}
            }
        }
    }
}
