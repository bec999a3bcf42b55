package com.fennoria.shared_core.util

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import jp.quasatro.util.MyLog

object DMImageUtil {
    /**
     * Opens a direct-message media URL, which needs the OAuth signature of the main account.
     * Null when there is no account or the request fails; the caller closes the stream.
     */
    fun getDMImageAsStream(url: String): InputStream? {
        val twitter = Twitter4JUtil.getTwitterInstance() ?: run {
            MyLog.ww("no twitter instance")
            return null
        }
        val authorization = Twitter4JUtil.makeAuthorizationHeader(twitter, url) ?: run {
            MyLog.ww("no authorization")
            return null
        }
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.setRequestProperty("Authorization", authorization)
            connection.instanceFollowRedirects = true
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                MyLog.ww("response[${connection.responseCode}] [$url]")
                connection.disconnect()
                null
            } else {
                connection.inputStream
            }
        } catch (e: IOException) {
            MyLog.e(e)
            null
        }
    }
}
