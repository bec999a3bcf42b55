/*
 * Performs one blocking GET that follows redirects and hands back only successful responses.
 * Redirects are enabled on a copy built from the caller's client, so the caller's own client keeps
 * its settings. Failures are logged through MyLog and become null.
 */
package jp.quasatro.util

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.IOException

object OkHttp3Util {

    /**
     * url を GET する. リダイレクトは辿る. 通信失敗, 成功以外の応答の場合は null.
     * 返却した Response は呼び出し側で close すること.
     */
    fun getUrlResponseWithRedirect(client: OkHttpClient, url: String): Response? {
        val redirectingClient = client.newBuilder()
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
        return try {
            val response = redirectingClient.newCall(Request.Builder().url(url).build()).execute()
            if (response.isSuccessful) {
                response
            } else {
                MyLog.ww("http error [${response.code}] [$url]")
                // A response that is not returned is closed here, since no caller will see it.
                response.close()
                null
            }
        } catch (e: IOException) {
            MyLog.ee(e)
            null
        } catch (e: IllegalArgumentException) {
            // Not a valid http(s) URL.
            MyLog.ee(e)
            null
        }
    }
}
