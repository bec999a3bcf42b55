/*
 * Fetches the remote ad configuration and caches it in shared preferences, where
 * AdUtil.loadAdConfig later reads it. autoLoadAdConfigIfExpired compares the stored expiry time
 * with the clock and, once that time has passed, starts doLoadAdConfig. doLoadAdConfig waits five
 * seconds in the caller's coroutine scope, downloads the JSON on the IO dispatcher and hands it to
 * saveJson. sAdConfigLoading is true only while that coroutine runs.
 */
package com.fennoria.shared_core.util.adutil

import android.content.Context
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.common.util.PrefUtil
import com.fennoria.shared_core.asMainOkHttpClientProvider
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

object AdUtilCommon {
    const val PREF_KEY_AD_CONFIG_JSON = "ad_config_json"
    private const val PREF_KEY_AD_EXPIRED_AT = "ad_expired_at"

    var sAdConfigLoading = false

    private fun doLoadAdConfig(
        context: Context,
        configUrl: String,
        ct: CoroutineTarget
    ) {
        ct.coroutineScope.launch(ct.coroutineContext) {
            sAdConfigLoading = true
            try {
                MyLog.dd("delaying...")
                delay(5000)

                // The download runs on the IO dispatcher, and the result comes back to ct's
                // context before it is saved.
                val json = withContext(Dispatchers.IO) {
                    MyLog.dd("start : $configUrl")
                    val client = context.asMainOkHttpClientProvider().provideOkHttpClient
                    TkUtil.downloadStringWithRedirect(client, configUrl)
                }
                MyLog.dd("done[${json?.length}]")
                saveJson(json)
            } catch (e: Throwable) {
                MyLog.ee(e)
            } finally {
                // The flag is reset in finally, so it clears after failure as well as success.
                sAdConfigLoading = false
            }
        }
    }

    private fun saveJson(json: String?) {
        if (json != null) {
            try {
                // Parsing first means only text that forms a JSON object gets stored; anything
                // else is logged by the outer catch and the stored preferences stay as they were.
                val jsonObject = JSONObject(json)

                // Save
                val pref = PrefUtil.sharedPreferences
                val editor = pref.edit()
                editor.putString(PREF_KEY_AD_CONFIG_JSON, json)

                // 期限を記録しておく
                if (jsonObject.has("expires_sec")) {
                    try {
                        val expireSec = jsonObject.getInt("expires_sec")
                        // An expires_sec of 3600 sets the expiry to now plus 3,600,000 ms. Without
                        // that key, the old expiry is kept, so an expiry already in the past
                        // triggers another download on the next check.
                        editor.putLong(PREF_KEY_AD_EXPIRED_AT, System.currentTimeMillis() + expireSec * 1000L)
                    } catch (e: JSONException) {
                        MyLog.e(e)
                    }
                }
                editor.apply()

                MyLog.i(" ad rate config loaded:[$json]")

            } catch (e: Throwable) {
                MyLog.e(e)
            }
        }
    }

    fun autoLoadAdConfigIfExpired(
        context: Context,
        configUrl: String,
        ct: CoroutineTarget,
    ) {
        // The default 0 means nothing has been stored yet, so the first check always loads.
        val expiresAt = PrefUtil.sharedPreferences.getLong(PREF_KEY_AD_EXPIRED_AT, 0L)
        val now = System.currentTimeMillis()
        // This is the seconds remaining: positive before expiry, negative after it, and used only
        // for the log.
        val elapsedSec = (expiresAt - now) / 1000

        MyLog.dd(" adConfig: elapsed=${elapsedSec}sec")

        // 広告設定取得期限チェック
        if (now > expiresAt) {
            doLoadAdConfig(context, configUrl, ct)
        }
    }
}
