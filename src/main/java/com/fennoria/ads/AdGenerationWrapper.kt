/*
 * Shows one banner ad inside a given RelativeLayout, optionally running an APS bid first and
 * passing its response into the ADG request as header-bidding parameters. createAdView resets
 * traffic stats and then either starts the bid, whose success and failure callbacks both end in
 * loadADG, or calls loadADG directly. loadADG tears down any previous ADG view, builds a new one,
 * wires its listener to analytics events and retries, and adds it to the area. The lifecycle
 * callbacks pause, stop and rebuild through the shared flags isAdgDestroyed and isLoaderStopped,
 * and onStart schedules a 20-minute check that can stop the ads.
 */
package com.fennoria.ads

import android.app.Activity
import android.content.Context
import android.os.Build
import android.widget.RelativeLayout
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.amazon.device.ads.AdError
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.MRAIDPolicy
import com.socdm.d.adgeneration.ADG
import com.socdm.d.adgeneration.ADGConsts
import com.socdm.d.adgeneration.ADGListener
import com.socdm.d.adgeneration.ADGSettings
import com.fennoria.common.FirebaseAnalyticsCompat
import com.fennoria.domain.EditionType
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.shared_core.AppBaseInterface
import com.fennoria.shared_core.EventBus
import com.fennoria.shared_core.MyTrafficStats
import com.fennoria.shared_core.util.adutil.AdUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import jp.quasatro.util.toCommaSeparatedString
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * useAmazonTAM picks both the flow and who starts the view: when true, loadADG starts it itself;
 * when false, loadADG only adds it and onStart calls start.
 */
class AdGenerationWrapper(logger: MyLogger, private val useAmazonTAM: Boolean) : AdWrapper(logger), KoinComponent {

    private val firebaseAnalytics by inject<FirebaseAnalyticsCompat>()

    private val editionDetector by inject<EditionDetector>()

    private val eventBus by inject<EventBus>()

    //--------------------------------------------------------------------------------------------
    // 変数
    //--------------------------------------------------------------------------------------------

    // 広告インスタンス
    private var adg: ADG? = null

    /**
     * Assigned in createAdView; setupAmazonPublisherServices and loadADG read it, so they must run
     * after that call or the read throws UninitializedPropertyAccessException.
     */
    private lateinit var stats: MyTrafficStats

    /**
     * Kept so that pauseAds and stopAds can stop the bid request.
     */
    private var loader: DTBAdRequest? = null

    // 広告に関するFA用ヒットキー
    enum class AdSourceName(val rawValue: String) {
        Unknown("-"),
        AdGeneration("adg"),
        APS("aps");

        /**
         * Returning rawValue means that interpolating mAdSourceName into analytics paths gives
         * keys such as /ad_event/adg/impression.
         */
        override fun toString(): String {
            return rawValue
        }
    }

    /**
     * Set at the start of each loadADG call and read by the listener callbacks at the moment they
     * fire, not captured when the request is made.
     */
    private var mAdSourceName: AdSourceName = AdSourceName.Unknown

    /**
     * Gives aps after a successful bid, adg after a plain request, and - before any load.
     */
    override fun getAdditionalInfo(): String {
        return mAdSourceName.rawValue
    }

    //--------------------------------------------------------------------------------------------
    // 処理
    //--------------------------------------------------------------------------------------------

    private fun loadADG(
        dtbAdResponse: DTBAdResponse?,
        context: Context,
        adArea: RelativeLayout
    ) {
        logger.dd("ADG: response[${dtbAdResponse?.bidId}]")

        // 入札結果のない場合は、ADGのADRequestのみを行う
        mAdSourceName = if (dtbAdResponse == null) AdSourceName.AdGeneration else AdSourceName.APS
        (context as? ComponentActivity)?.lifecycleScope?.launchWhenStarted {
            // Sends the enum name (e.g. APS) rather than rawValue, and only once the activity
            // reaches STARTED; a context that is not a ComponentActivity sends nothing.
            eventBus.sendAdSourceNameUpdated(mAdSourceName.name)
        }

        // 広告表示領域の生成
        adg?.let { old ->
            if (!isAdgDestroyed) {
                // Skipped when stopAds already destroyed the view, so destroyAdView isn't called
                // twice; the old view is removed from the area in either case.
                old.stop()
                old.destroyAdView()
            }
            adArea.removeView(old)
        }
        // Cleared because the view built next is live; the non-TAM onStart uses this flag to
        // decide whether to rebuild.
        isAdgDestroyed = false
        val newAdg = ADG(context).also { adg = it }
        // The location ID follows the edition type, and any edition not listed falls back to the
        // default branch.
        val locationId = when (editionDetector.editionType) {
            EditionType.ついぺんリサーチ -> "YOUR_ADG_LOCATION_ID_RESEARCH"
            EditionType.ぞーぺん -> "YOUR_ADG_LOCATION_ID_ZOOPANE"
            else -> "YOUR_ADG_LOCATION_ID_DEFAULT"
        }
        newAdg.setLocationId(locationId)
        ADGSettings.setIsSSL(true)

        // Android 9 で許可リストにない機種ではADG用のViewをソフトウェアレイヤーにする
        if (Build.VERSION.SDK_INT == 28) {
            // Only on API 28: models in the allow list keep hardware rendering, and all others get
            // a software layer.
            if (!AdConst.ALLOW_HARDWARE_RENDERING_ANDROID9_MODELS.contains(android.os.Build.MODEL)) {
                logger.ii("set adg layer type to software")
                TkUtil.setViewLayerTypeToSoftware(adg)
            }
        }
        newAdg.setAdFrameSize(ADG.AdFrameSize.SP)

        // Received-byte count before the request; onReceiveAd subtracts it, e.g. 1200000 before
        // and 1254000 after logs 54000 bytes.
        val rxBeforeAdg = stats.currentAppTrafficTxRxBytes.first

        newAdg.setAdListener(object : ADGListener() {
            override fun onReceiveAd() {
                logger.dd("ADG: ad received")
                firebaseAnalytics.selectItem("/ad_event/${mAdSourceName}/impression")

                val rxAfterAdg = stats.currentAppTrafficTxRxBytes.first
                logger.dd("APS Traffic: AdRequest[${(rxAfterAdg - rxBeforeAdg).toCommaSeparatedString} bytes]")
            }

            override fun onFailedToReceiveAd(adgErrorCode: ADGConsts.ADGErrorCode?) {
                logger.ww("ADG: Failed to receive an ad. [$adgErrorCode]")
                firebaseAnalytics.selectItem("/ad_event/${mAdSourceName}/error/$adgErrorCode")
                // EXCEED_LIMIT, NEED_CONNECTION and NO_AD end the attempt; any other code, null
                // included, restarts whatever view adg holds at that moment.
                when (adgErrorCode) {
                    ADGConsts.ADGErrorCode.EXCEED_LIMIT,
                    ADGConsts.ADGErrorCode.NEED_CONNECTION,
                    ADGConsts.ADGErrorCode.NO_AD,
                    -> {
                        logger.dd("ADG: no retry")
                    }
                    else -> {
                        // retry
                        if (adg != null) {
                            logger.ii("ADG: retry")
                            adg!!.start()
                        }
                    }
                }

                // Runs for every failure, whether or not a retry was started.
                AdUtil.addErrorTextViewIfDebugMode(adArea, "ADG Error [$adgErrorCode]", context)
            }

            override fun onClickAd() {
                logger.dd("ADG: click ad")
                firebaseAnalytics.selectItem("/ad_event/${mAdSourceName}/clicked")
            }
        })

        // header bidding parameter
        if (dtbAdResponse != null && useAmazonTAM) {
            // Bid data is attached only when a response exists and TAM is on; the failed-bid path
            // passes null and so sends a plain request.
            newAdg.addHeaderBiddingParamsWithAmznAdResponse(dtbAdResponse)
        }

        // layout params
        val lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, TkUtil.dipToPixel(context, 50))
        // Centred at the top of the area with a 50dp height, matching the 320x50 bid size.
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL)
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)

        // add
        adArea.addView(newAdg, lp)

        // In non-TAM mode the view is only added here, and onStart is the one that calls start.
        if (useAmazonTAM) {
            logger.dd("ADG: start[${mAdSourceName}]") // ADGの開始
            newAdg.start()
        }
    }

    private fun setupAmazonPublisherServices(context: Context, adArea: RelativeLayout) {
        // ***** Amazon Publisher Services *****

        val amazonId = "YOUR_APS_APP_KEY"
        // Registers the app key and sets MRAID 1.0 and 2.0 with a custom policy before any bid is
        // requested.
        AdRegistration.getInstance(amazonId, context)
        AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0"))
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)

        val rxBeforeAps = stats.currentAppTrafficTxRxBytes.first

        // DTBAdRequestインスタンス生成
        loader = DTBAdRequest().also { loader ->
            loader.setSizes(DTBAdSize(320, 50, "YOUR_APS_SLOT_UUID"))

            // 入札auto refresh
            loader.setAutoRefresh(180)

            // Each callback, including any later one, goes through loadADG, which removes the
            // previous view before adding a new one.
            loader.loadAd(object : DTBAdCallback {
                override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                    logger.dd("ADG,APS: success")
                    val rxAfter = stats.currentAppTrafficTxRxBytes.first
                    logger.dd("APS Traffic: Bidding OK[${(rxAfter - rxBeforeAps).toCommaSeparatedString} bytes]")

                    // ADG用の処理
                    loadADG(dtbAdResponse, context, adArea)
                }

                override fun onFailure(adError: AdError) {
                    logger.dd("ADG,APS: failure[$adError]")
                    val rxAfter = stats.currentAppTrafficTxRxBytes.first
                    logger.dd("APS Traffic: Bidding NG[${(rxAfter - rxBeforeAps).toCommaSeparatedString} bytes]")

                    // ADG用の処理
                    loadADG(null, context, adArea) // 入札結果がnull。レギュラーなADGのリクエストの動きになる
                }
            })

        } // loader.also

        // Fixes the area's height to 50dp before any ad arrives; adArea must already have layout
        // params for this assignment to work.
        val lp = adArea.layoutParams
        val height = 50
        lp.height = TkUtil.dipToPixel(context, height)
        adArea.layoutParams = lp
    }

    /**
     * Must be the first call on this class, because it sets stats, which both load paths read.
     */
    override fun createAdView(activity: Activity, adArea: RelativeLayout) {
        logger.dd("start")

        // トラフィックの計測初期化
        stats = ((activity.application) as AppBaseInterface).myTrafficStats
        stats.clearAndSetup()

        if (useAmazonTAM) {
            setupAmazonPublisherServices(activity, adArea)
        } else {
            // ADG用の処理
            loadADG(null, activity, adArea) // 入札結果がnull。レギュラーなADGのリクエストの動きになる
        }
    }

    override fun startAd(activity: Activity) {
        // 特に何もしない
    }

    /**
     * Destroys the view and stops bidding; the flags that get set let onStart rebuild later.
     */
    override fun onDestroy() {
        logger.dd("")
        stopAds()
    }

    override fun onStop() {
        pauseAds()
    }

    private fun pauseAds() {
        if (adg != null) {
            logger.dd("ADG: pause")
            // Pausing goes on to stopAds, so every onStop also destroys the view and onStart must
            // rebuild it.
            adg!!.pause()

            stopAds()
        }
        if (loader != null) {
            logger.dd("ADG: loader stop")
            loader!!.stop()
            isLoaderStopped = true
        }
    }

    private fun stopAds() {
        if (adg != null) {
            logger.dd("ADG: stop")
            adg!!.stop()
            adg!!.destroyAdView()
            isAdgDestroyed = true
            logger.dd("ADG: destroy ad view")
        }
        if (loader != null) {
            logger.dd("ADG: loader stop")
            loader!!.stop()
            isLoaderStopped = true
        }
    }

    /**
     * Set when the loader is stopped; in TAM mode onStart reruns the whole APS setup while this is
     * true, then clears it.
     */
    private var isLoaderStopped = false

    /**
     * True once stopAds has destroyed adg; loadADG then skips the teardown calls, and the non-TAM
     * onStart rebuilds the view.
     */
    private var isAdgDestroyed = false

    /**
     * Holds the pending long-sleep check so that each onStart can cancel the one before it.
     */
    private var longSleepJob: Job? = null

    override fun onStart(activity: Activity, adArea: RelativeLayout) {
        if (!useAmazonTAM) {
            // adg start
            if (isAdgDestroyed) {
                // Rebuilds after a stop; in this mode loadADG doesn't start the view, so the start
                // call below does.
                loadADG(null, activity, adArea)
            }
            if (adg != null) {
                logger.dd("ADG: start")
                adg!!.start()
            }
        } else {
            // ADG 再開
            if (isLoaderStopped) {
                logger.dd("ADG: re-load TAM")
                // Creates a new loader and re-registers, because stopAds stopped the previous one.
                setupAmazonPublisherServices(activity, adArea)
                isLoaderStopped = false
            }
        }

        // 20分後に広告の読み込みを停止する
        longSleepJob?.cancel()
        // launchWhenStarted suspends the block while the activity is below STARTED, so the wait
        // only counts started time.
        longSleepJob = (activity as? ComponentActivity)?.lifecycleScope?.launchWhenStarted {
            try {
                logger.dd("ADG: long sleep check: start")
                // 1000 × 60 × 20 = 1,200,000 ms.
                delay(1000L * 60L * 20) // 20 min

                // Only views from a plain ADG request are stopped, which in non-TAM mode means
                // every view; views served with a bid keep running.
                if (mAdSourceName == AdSourceName.AdGeneration) {
                    logger.dd("ADG: long sleep check: stop ads")
                    stopAds()
                } else {
                    logger.dd("ADG: long sleep check: do not stop ads ($mAdSourceName)")
                }
            } finally {
                // Runs on cancellation as well, so the log appears when a later onStart replaces
                // the job.
                logger.dd("ADG: long sleep check: done")
            }
        }
    }

    /**
     * Focus and pause events need no ad work here; pausing is done in onStop.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
    }

    override fun onPause() {
    }

    override fun onResume() {
        // 広告に関する処理は行っていない
    }
}
