/*
 * Shows a Five SDK custom-layout ad in a caller-supplied RelativeLayout. createAdView initializes
 * the SDK with appId only if it is not already initialized, so repeated calls share one setup. It
 * then builds a FiveAdCustomLayout for slotId and attaches a listener before starting the layout.
 * The layout joins adArea only inside onFiveAdLoad, so nothing appears until a load succeeds.
 * Analytics events go out for clicks, for loads (recorded as impressions) and for errors. The
 * layout is not stored in a field, so the empty lifecycle overrides have nothing to forward to.
 */
package com.fennoria.ads

import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.five_corp.ad.FiveAd
import com.five_corp.ad.FiveAdConfig
import com.five_corp.ad.FiveAdCustomLayout
import com.five_corp.ad.FiveAdFormat
import com.five_corp.ad.FiveAdInterface
import com.five_corp.ad.FiveAdListener
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.shared_core.util.adutil.AdUtil

import java.util.EnumSet

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class LineWrapper(logger: MyLogger) : AdWrapper(logger), KoinComponent {
    private val firebaseAnalytics by inject<FirebaseAnalyticsCompat>()
    private val appId = "YOUR_FIVE_APP_ID"
    private val slotId = "YOUR_FIVE_SLOT_ID"

    /**
     * Builds a one-line summary of the callback's ad, with its tag, slot, state, creative type and
     * one more SDK value. Most listener callbacks use it for debug logging.
     */
    private fun toDebugText(fai: FiveAdInterface): String {
        return "tag[${fai.fiveAdTag}] slotId[${fai.slotId}] sound[${fai.a()}] " +
                "state[${fai.state}] creativeType[${fai.creativeType}]"
    }

    override fun createAdView(activity: Activity, adArea: RelativeLayout) {
        // Guards initialization so a second createAdView in the same process reuses the existing
        // SDK setup and its config.
        if (!FiveAd.isInitialized()) {
            val config = FiveAdConfig(appId).apply {
                // Only the CUSTOM_LAYOUT format is enabled, the one format this class creates.
                this.formats = EnumSet.of(FiveAdFormat.CUSTOM_LAYOUT)
                this.c = false
            }
            FiveAd.initialize(activity, config)
        }

        // Only a width is given here, 320dp converted to pixels; the on-screen height comes from
        // the layout params added in onFiveAdLoad.
        val adCustomLayout = FiveAdCustomLayout(activity, slotId, TkUtil.dipToPixel(activity, 320))

        adCustomLayout.setListener(object : FiveAdListener {
            override fun onFiveAdClick(fai: FiveAdInterface) {
                logger.dd("clicked: ${toDebugText(fai)}")
                firebaseAnalytics.selectItem("/ad_event/lineAd/clicked")
            }

            override fun onFiveAdClose(fai: FiveAdInterface) {
                logger.dd("close: ${toDebugText(fai)}")
            }

            override fun onFiveAdImpressionImage(fai: FiveAdInterface) {
                logger.dd("${toDebugText(fai)}")
            }

            override fun onFiveAdLoad(fai: FiveAdInterface) {
                logger.dd("load: ${toDebugText(fai)}")
                // The "impression" event is sent when the ad loads, not from
                // onFiveAdImpressionImage, which only logs.
                firebaseAnalytics.selectItem("/ad_event/lineAd/impression")

                // The view is placed top-center in adArea with content width and a fixed 50dp
                // height, matching the banner placement used elsewhere in this package.
                val rl = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, TkUtil.dipToPixel(activity, 50))
                rl.addRule(RelativeLayout.CENTER_HORIZONTAL)
                rl.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                adArea.addView(adCustomLayout, rl)
            }

            override fun onFiveAdError(fai: FiveAdInterface, errorCode: FiveAdListener.ErrorCode) {
                logger.ee("Five ad error: $errorCode")
                val errorMessage = "LINE/Five: onFiveAdError[$errorCode]"
                logger.e(errorMessage)

                // The error code is put straight into the event path, so each distinct code
                // becomes its own analytics event, as with the AdX wrapper.
                firebaseAnalytics.selectItem("/ad_event/lineAd/error/${errorCode}")
                // AdUtil receives the same message that was logged, along with adArea and the
                // activity.
                AdUtil.addErrorTextViewIfDebugMode(adArea, errorMessage, activity)
            }

            override fun onFiveAdPause(fai: FiveAdInterface) {
                logger.dd("${toDebugText(fai)}")
            }

            override fun onFiveAdRecover(fai: FiveAdInterface) {
                logger.dd("${toDebugText(fai)}")
            }

            override fun onFiveAdReplay(fai: FiveAdInterface) {
                logger.dd("${toDebugText(fai)}")
            }

            override fun onFiveAdResume(fai: FiveAdInterface) {
                logger.dd("${toDebugText(fai)}")
            }

            override fun onFiveAdStall(fai: FiveAdInterface) {
                logger.dd("${toDebugText(fai)}")
            }

            override fun onFiveAdStart(fai: FiveAdInterface) {
                logger.dd("${toDebugText(fai)}")
            }

            override fun onFiveAdViewThrough(fai: FiveAdInterface) {
                logger.dd("${toDebugText(fai)}")
            }
        })
        adCustomLayout.d()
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

    /**
     * Left empty because this wrapper keeps no reference to the layout and so cannot pass resume,
     * pause or destroy on to it.
     */
    override fun onResume() {
    }

    override fun onPause() {
    }

    override fun onDestroy() {
    }

    override fun onStop() {
    }
}
