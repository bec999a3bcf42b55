/*
 * Helpers around Twitter4J: they reach into a Twitter instance's private HTTP client by reflection
 * to reuse its OkHttpClient and report HTTP/2 state, and they derive text, quote and sender facts
 * from statuses and direct messages. Twitter instances come from a TwitterInstanceProvider that
 * Koin resolves lazily. getOkHttpClient prefers the client inside the default Twitter instance and
 * falls back to the app's main client taken from the Context. Reflection failures are logged and
 * become null instead of propagating.
 */
package com.fennoria.shared_core.util

import android.content.Context

import com.fennoria.auth_api.TwitterInstanceProvider
import com.fennoria.domain.AccountId
import com.fennoria.domain.TranslationTarget
import com.fennoria.shared_core.asMainOkHttpClientProvider

import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import jp.quasatro.util.TkUtil

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import twitter4j.AlternativeHttpClientImpl
import twitter4j.DirectMessage
import twitter4j.HttpClient
import twitter4j.HttpRequest
import twitter4j.RequestMethod
import twitter4j.Status
import twitter4j.Twitter

object Twitter4JUtil : KoinComponent {
    /**
     * Resolved by Koin's inject delegate on first access, so the first getTwitterInstance call
     * fails if no TwitterInstanceProvider is registered.
     */
    private val twitterInstanceProvider: TwitterInstanceProvider by inject()

    private fun getHttpClient(twitter: Twitter?): HttpClient? {
        var http: HttpClient? = null
        try {
            // Reads the private field "http" declared on twitter4j.TwitterBaseImpl. Any exception
            // is logged and null is returned: a missing class or field, a null or foreign twitter
            // object, or a value that is not an HttpClient.
            val clz = Class.forName("twitter4j.TwitterBaseImpl")
            val fieldHttp = clz.getDeclaredField("http")
            fieldHttp.isAccessible = true
            http = fieldHttp[twitter] as HttpClient
        } catch (e: Exception) {
            MyLog.e(e)
        }
        return http
    }

    private fun getOkHttpClientFromTwitter4J(): OkHttpClient? {
        return getOkHttpClientFromTwitter4J(getTwitterInstance())
    }

    private fun getOkHttpClientFromTwitter4J(twitter: Twitter?): OkHttpClient? {
        twitter ?: return null
        val navHttpClient = getHttpClient(twitter)
        var okHttpClient: OkHttpClient? = null
        // Only AlternativeHttpClientImpl exposes an OkHttpClient. Any other HttpClient yields
        // null, which sends getOkHttpClient to the in-app client.
        if (navHttpClient is AlternativeHttpClientImpl) {
            okHttpClient = navHttpClient.okHttpClient
        }
        return okHttpClient
    }

    /**
     * Builds a protocol summary, logs it at debug level and returns it. With HTTP/2 preferred and
     * a pool holding 2 connections it reads "caller: Protocol : HTTP/2.0(connection=2)", followed
     * by the selected protocol when the client has recorded one.
     */
    fun dumpHttp2Info(twitter: Twitter?): String {
        var logString = "${MyLog.getCallerMethodName()}: Protocol : "
        // sPreferHttp2 is a static flag, so the HTTP/1.1 branch never inspects twitter.
        if (!AlternativeHttpClientImpl.sPreferHttp2) {
            logString += "HTTP/1.1"
        } else {
            logString += "HTTP/2.0("
            try {
                val navHttpClient = getHttpClient(twitter)
                if (navHttpClient is AlternativeHttpClientImpl) {
                    val connectionPool = getHttp2ConnectionPool(navHttpClient)
                    logString += if (connectionPool != null) {
                        "connection=" + connectionPool.connectionCount() + ")"
                    } else {
                        "no connection yet)"
                    }

                    var okhttpSelectedProtocol = navHttpClient.lastRequestProtocol
                    if (okhttpSelectedProtocol != null) {
                        logString += ", OkHttp-Selected-Protocol:[$okhttpSelectedProtocol]"
                    }
                }
            } catch (e: Exception) {
                MyLog.e(e)
            }

        }
        MyLog.d(logString)
        return logString
    }

    /**
     * Null when the wrapped OkHttpClient has not been created yet. Exceptions from the getter are
     * logged, not thrown.
     */
    private fun getHttp2ConnectionPool(service: AlternativeHttpClientImpl): ConnectionPool? {
        var pool: ConnectionPool? = null
        try {
            pool = service.okHttpClient?.connectionPool
        } catch (e: Exception) {
            MyLog.e(e)
        }
        return pool
    }

    /**
     * Yields null for a null twitter, a failed reflection read or a non-OkHttp client.
     */
    fun getHttp2ConnectionPool(twitter: Twitter?): ConnectionPool? {
        val navHttpClient = getHttpClient(twitter)
        var n: AlternativeHttpClientImpl? = null
        if (navHttpClient is AlternativeHttpClientImpl) {
            n = navHttpClient
        }
        return if (n == null) {
            null
        } else getHttp2ConnectionPool(n)
    }

    /**
     * Never returns null: when the default Twitter instance has no reachable OkHttpClient, the
     * main client provided through the Context is used.
     */
    fun getOkHttpClient(context: Context): OkHttpClient {
        getOkHttpClientFromTwitter4J()?.let {
            MyLog.dd("client from twitter4j")
            return it
        }

        MyLog.dd("in-app client")
        return context.asMainOkHttpClientProvider().provideOkHttpClient
    }

    fun getSourceName(source: String?): String {
        // Uses ">" and "<" as delimiters, with the raw source (or "" for null) as the fallback
        // result.
        return StringUtil.extractBetweenStringNotNull(source, ">", "<", source ?: "")
    }

    /**
     * Newlines are escaped to the two characters backslash and n before truncating, so the heading
     * stays on one line. This also lengthens the text: with length 10, "abcd\nefghi" (10 chars)
     * becomes 11 chars and gets "..." appended.
     */
    fun getHeadingText(status: Status?, length: Int = 10): String {
        if (status == null || status.text == null) {
            return ""
        } else {
            var text = status.text
            text = text.replace("\n", "\\n")
            return (
                TkUtil.getHeadingText(text, length) +
                    if (text.length > length) {
                        "..."
                    } else {
                        ""
                    })
        }
    }

    /**
     * True when the API flags the status as retweeted by me, or when it is a retweet whose user id
     * equals myUserId. A null status or a retweet without a user gives false.
     */
    fun isRetweetedByMe(status: Status?, myUserId: AccountId): Boolean {
        status ?: return false
        if (status.isRetweetedByMe) {
            return true
        }
        if (status.isRetweet) {
            val originalStatusUserId = status.user?.id ?: return false
            return (myUserId.value == originalStatusUserId)
        }
        return false
    }

    /**
     * Each entity's short url is replaced everywhere with its expanded URL, URL entities before
     * media entities.
     */
    fun getStatusTextWithExpandedURLs(status: Status): String {
        var resultText = status.text
        for (urle in status.urlEntities) {
            resultText = resultText.replace(urle.url, urle.expandedURL)
        }
        for (me in status.mediaEntities) {
            resultText = resultText.replace(me.url, me.expandedURL)
        }
        return resultText
    }

    /**
     * quotedStatusId wins when non-negative. Otherwise the first URL entity whose expanded URL
     * parses as a status URL supplies the id, so ".../status/123" gives 123. The result is -1 when
     * nothing matches. It is also -1 when the digits overflow Long: that exception ends the search
     * instead of trying later entities.
     */
    fun getQuoteTweetStatusId(originalStatus: Status): Long {
        // 優先１：QT判定
        if (originalStatus.quotedStatusId >= 0) {
            return originalStatus.quotedStatusId
        }
        // 優先２：URLを解析
        for (entity in originalStatus.urlEntities) {
            val statusIdString = TwitterUrlUtil.extractStatusIdFromStatusUrl(entity.expandedURL)
            if (statusIdString != null) {
                try {
                    return statusIdString.toLong()
                } catch (e: NumberFormatException) {
                    MyLog.e(e)
                    return -1
                }
            }
        }
        return -1
    }

    /**
     * Follows the same priority as getQuoteTweetStatusId but returns a URL: the quoted status's
     * statusUrl, else the first expanded URL that yields a status id, else null.
     */
    fun getQuoteTweetStatusUrl(originalStatus: Status): String? {
        if (originalStatus.quotedStatus != null) {
            // 優先１：引用RT
            return originalStatus.quotedStatus?.statusUrl
        } else {
            // 優先２：URLから解析
            for (entity in originalStatus.urlEntities) {
                val statusUrl = entity.expandedURL
                val statusId = TwitterUrlUtil.extractStatusIdFromStatusUrl(statusUrl)
                if (statusId != null) {
                    return statusUrl
                }
            }
        }
        return null
    }

    fun getFilteredStatusTextForTranslation(status: TranslationTarget): String {
        var filteredText = status.text

        // URLリンクを除外
        status.urlEntities.forEach {
            filteredText = filteredText.replace(it.url, "")
        }
        status.mediaEntities.forEach {
            filteredText = filteredText.replace(it.url, "")
        }

        // 先頭の@~を除去
        for (i in 1..100) {
            val newText = filteredText.replace("^@[0-9a-zA-Z_]{1,15} ".toRegex(), "")
            if (filteredText != newText) {
                filteredText = newText
            } else {
                break
            }
        }

        // 末尾の #~を除去
        for (i in 1..100) {
            // Each pass strips one trailing " #tag", optionally followed by one whitespace
            // character, so "hi #a #b" becomes "hi #a" and then "hi".
            val newText = filteredText.replace(" #[^#\\s]+\\s?$".toRegex(), "")
            if (filteredText != newText) {
                filteredText = newText
            } else {
                break
            }
        }

        // Newline runs become one space before space runs collapse, so "a\n\n b" becomes "a  b"
        // and then "a b".
        filteredText = filteredText.trim()
        filteredText = filteredText.replace("\n+".toRegex(), " ")
        filteredText = filteredText.replace(" +".toRegex(), " ") // replace multiple spaces to one

        return filteredText
    }

    /**
     * Builds a throwaway GET request carrying the instance's authorization so that object can sign
     * it. Returns null when the request has no authorization.
     */
    fun makeAuthorizationHeader(twitter: Twitter, url: String): String? {
        val req = HttpRequest(
            RequestMethod.GET,
            url,
            null,
            twitter.authorization,
            emptyMap()
        )
        val auth = req.authorization
        return auth?.getAuthorizationHeader(req)
    }

    /**
     * Each of these three delegates directly to the injected provider.
     */
    fun getTwitterInstance(): Twitter = twitterInstanceProvider.getTwitterInstance()
    fun getTwitterInstance(accountId: AccountId): Twitter = twitterInstanceProvider.getTwitterInstance(accountId)
    fun getTwitterOAuth2InstanceWithTokenRefreshIfExpired(accountId: AccountId): Twitter = twitterInstanceProvider.getTwitterOAuth2InstanceWithTokenRefreshIfExpired(accountId)

    /**
     * accountId is resolved through orMainAccountId and compared with dm.senderId. The assembled
     * string only feeds the debug logs. Returns true when that account sent the message.
     */
    fun isSentFromMe(
        context: Context,
        accountId: AccountId,
        dm: DirectMessage,
    ): Boolean {
        val myId = accountId.orMainAccountId()
        val senderId = dm.senderId
        val echoMessageStr = StringBuilder().apply {
            append("myId[$myId]")
            append(", senderId[$senderId]")
            append(", id[${dm.id}")
            append(", ${TPDateTimeUtil.formatDateText(context, dm.createdAt)}]")
        }.toString()
        return if (senderId == myId.value) {
            MyLog.dd("送信元が自分なので無視する $echoMessageStr")
            true
        } else {
            MyLog.dd("送信元が自分ではないので新着チェックする $echoMessageStr")
            false
        }
    }
}
