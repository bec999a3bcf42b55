/*
 * Chooses which ad network to show by a weighted lottery. The per-type weights and a per-thousand
 * mobile fallback rate live in companion state shared by every instance. loadAdConfig overwrites
 * that state from the JSON that AdUtilCommon caches in preferences, so it must run before
 * selectAdType for fetched values to take effect. selectAdType first honours a debug preference
 * when logging is on, returns the default type outside Japan, and otherwise draws against the
 * weights, passing a drawn AdG_APS through apsToAdGFallback. Companion helpers map AdMob error
 * codes to names and show an error label in the ad area in debug mode.
 */
package com.fennoria.shared_core.util.adutil

import android.content.Context
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.fennoria.common.util.PrefUtil
import com.fennoria.shared_core.util.NetworkUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import jp.quasatro.util.TkUtil
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class AdUtil(private val logger: MyLogger) {
    /**
     * Each constant carries its key in the config JSON, its value in the debug preference, and its
     * labels for the debug and side menus; declaration order is also the order in which the
     * lottery walks the types.
     */
    enum class AdType(
        val jsonName: String,
        val debugPrefValue: String,
        val debugMenuName: String,
        val sideMenuIndicator: String,
    ) {
        AdX            ("DoubleClickAdX"  , "adx"             , "AdX/fluct"  , "X"   ),
        AdG_APS        ("AdGeneration"    , "adgeneration"    , "AdG+APS"    , "G+A" ),
        AdG_Only       ("AdGenerationOnly", "adgenerationOnly", "AdG"        , "G"   ),
        LineFive       ("LineFive"        , "line"            , "LINE/Five"  , "L"   ),
    }

    companion object {
        private val defaultAdType = AdType.AdG_APS

        const val PREFERENCES_KEY_DEBUG_AD_CONFIG = "DebugAdConfig"

        var adType = defaultAdType

        /**
         * These are relative weights, not percentages: a type's chance is its weight over the sum
         * of all weights, so the defaults give AdG_APS 50/60 and AdG_Only 10/60.
         */
        var adRateMap = hashMapOf(
            AdType.AdX to 0,
            AdType.AdG_APS to 50,
            AdType.AdG_Only to 10,
            AdType.LineFive to 0,
        )

        /**
         * Filled from the config key ForceMobileApsToAdgRatePerThousand and compared against a
         * 1..1000 draw in apsToAdGFallback.
         */
        private var forceMobileApsToAdgRatePerThousand = 0

        fun trackAdType(@Suppress("UNUSED_PARAMETER") adType: AdType) {
        }

        fun adMobErrorCodeToMessage(errorCode: Int): String {
            return when (errorCode) {
                // Any code outside 0..3, including negatives, falls through to "Unknown".
                0                                                 -> { "ERROR_CODE_INTERNAL_ERROR" }
                1                                                 -> { "ERROR_CODE_INVALID_REQUEST" }
                2                                                 -> { "ERROR_CODE_NETWORK_ERROR"  }
                3                                                 -> { "ERROR_CODE_NO_FILL"        }
                else                                              -> { "Unknown"                   }
            }
        }

        fun addErrorTextViewIfDebugMode(
            adArea: RelativeLayout,
            message: String,
            context: Context
        ) {
            if (TkConfig.debugMode.value) {
                val textView = TextView(context)
                textView.text = message
                val lpTv = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    TkUtil.dipToPixel(context, 50)
                )
                lpTv.addRule(RelativeLayout.CENTER_HORIZONTAL)
                lpTv.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                // Clears the area first, so the label replaces whatever ad views were there
                // instead of overlaying them.
                adArea.removeAllViews()
                adArea.addView(textView, lpTv)
            }
        }
    }

    /**
     * Only AdG_APS on a mobile network can be changed; any other type, or a network NetworkUtil
     * does not report as mobile, comes back unchanged.
     */
    private fun apsToAdGFallback(type: AdType, context: Context): AdType {
        // AdG+APS -> AdG にフォールバック
        if (type == AdType.AdG_APS) {
            if (NetworkUtil.isMobileNetwork(context)) {
                // APS + モバイル回線のみ、確率に従ってAdGにフォールバック
                val apsVal = 1 + (Math.random() * 1000).toInt()
                logger.dd("APS かつモバイル回線なので抽選する: p[$apsVal], [$forceMobileApsToAdgRatePerThousand]")
                if (apsVal >= forceMobileApsToAdgRatePerThousand) {
                    logger.dd("AdG に変更する")
                    return AdType.AdG_Only
                }
            }
        }
        return type
    }

    private fun getDebugAdType(): AdType? {
        // The default "auto" matches no debugPrefValue, so an unset preference yields null and
        // selectAdType falls through to normal selection.
        val adTypePrefValue = PrefUtil.sharedPreferences.getString(PREFERENCES_KEY_DEBUG_AD_CONFIG, "auto")
        return AdType.values().firstOrNull { it.debugPrefValue == adTypePrefValue }
    }

    fun loadAdConfig() {
        // AdConfig
        val adConfigJson = PrefUtil.sharedPreferences.getString(AdUtilCommon.PREF_KEY_AD_CONFIG_JSON, null)
        if (adConfigJson == null) {
            logger.i(" use default ad rate")
        } else {
            try {
                val jsonObject = JSONObject(adConfigJson)
                for (type in AdType.values()) {
                    // A type missing from the JSON gets weight 0, so it drops out of the lottery
                    // rather than keeping its default weight.
                    adRateMap[type] = jsonObject.optInt(type.jsonName, 0)
                }
                logger.ii(" ad rate config updated:[$adRateMap]")

                forceMobileApsToAdgRatePerThousand = jsonObject.optInt("ForceMobileApsToAdgRatePerThousand", 0)
                logger.ii(" forceMobileApsToAdgRatePerThousand[$forceMobileApsToAdgRatePerThousand]")
            } catch (e: JSONException) {
                // Only the JSONObject constructor throws here, because optInt does not, so
                // malformed JSON leaves both the map and the fallback rate at their previous
                // values.
                logger.e(e)
            }
        }
    }

    fun selectAdType(context: Context, isLogOn: Boolean): AdType {
        logger.dd(
            "locale: lang[" + Locale.getDefault().language + "]" +
                    ", country[" + Locale.getDefault().country + "]"
        )

        // ad type selection

        if (isLogOn) {
            // ログマモード時のみ可能
            val adTypeDebug = getDebugAdType()
            if (adTypeDebug != null) {
                logger.dd("debug ad type[$adTypeDebug]")
                return adTypeDebug
            }
        }

        val countryCode = Locale.getDefault().country
        // Outside Japan, both the lottery and the mobile fallback are skipped.
        if (!countryCode.equals("JP", ignoreCase = true)) {
            return defaultAdType
        }

        // Sorting the enum keys orders them by declaration, which gives a fixed walk order that
        // does not depend on HashMap iteration.
        val adTypeList = ArrayList<AdType>(adRateMap.keys).apply { sort() }

        // create total rate
        var totalRate = 0
        adTypeList.forEach {
            logger.dd(" rate [${it}] [${adRateMap[it]}]")
            // Every key in the list came from the map itself, so this lookup always finds a value.
            totalRate += adRateMap[it]!!
        }

        // lottery
        var p = (Math.random() * totalRate).toInt()
        logger.dd(" p[$p/$totalRate]")

        // lottery
        adTypeList.forEach {
            // The loop walks cumulative ranges. With weights 0, 50, 10 and 0 (total 60) and p=55,
            // AdX leaves p at 55; AdG_APS fails because 55<50 is false and reduces p to 5;
            // AdG_Only then matches because 5<10.
            val v = adRateMap[it]!!
            if (p < v) {
                logger.dd("  -> [$it]")
                return apsToAdGFallback(it, context)
            }
            p -= v
        }
        // This is reached when the total weight is 0: p is then 0 and no weight exceeds it, so the
        // default type is returned.
        logger.ww(" invalid value[$p]")
        return defaultAdType
    }

}
