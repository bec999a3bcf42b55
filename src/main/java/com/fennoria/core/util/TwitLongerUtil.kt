package com.fennoria.core.util

import jp.quasatro.util.MyLog
import okhttp3.Call
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * A long post kept on TwitLonger, as its posts API returns it.
 */
object TwitLongerUtil {
    class TwitLongerResponse(val screenName: String, val content: String, val postTime: String)

    /**
     * Runs the call on the calling thread; null when it fails or the answer is not a post.
     */
    fun getTwitLongerRequest(call: Call): TwitLongerResponse? = try {
        call.execute().use { response ->
            val body = response.body?.string()
            if (!response.isSuccessful || body == null) {
                MyLog.ww("TwitLonger: http[${response.code}]")
                null
            } else {
                val json = JSONObject(body)
                TwitLongerResponse(json.getString("twitter_username"), json.getString("content"), json.optString("time_posted"))
            }
        }
    } catch (e: IOException) {
        MyLog.e(e)
        null
    } catch (e: JSONException) {
        MyLog.e(e)
        null
    }
}
