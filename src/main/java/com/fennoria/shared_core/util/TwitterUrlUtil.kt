package com.fennoria.shared_core.util

import java.net.URL

import jp.quasatro.util.StringUtil

import twitter4j.Status
import twitter4j.User

object TwitterUrlUtil {
    fun makeStatusUrl(status: Status?, user: User? = null): String? {
        status ?: return null
        // The screen name comes from the explicit user, then the status's user, then the literal
        // "dummy_user", so only a null status gives null.
        val screenName = user?.screenName ?: status.user?.screenName ?: "dummy_user"
        return makeStatusUrl(status.id, screenName)
    }

    fun makeStatusUrl(id: Long, screenName: String): String {
        return "https://twitter.com/$screenName/status/$id"
    }

    fun isStatusUrl(url: String): Boolean {
        val regex = Regex("https?://twitter.com/[^/]+/status/([0-9]+)$")
        return regex.containsMatchIn(url)
    }

    fun extractStatusIdFromStatusUrl(url: String?): String? {
        return StringUtil.extractMatchString("https?://twitter.com/[^/]+/status/([0-9]+)$", url, null)
    }

    fun extractScreenNameFromStatusUrl(url: String): String? {
        return StringUtil.extractMatchString("https?://twitter.com/([^/]+)/status/[0-9]+$", url, null)
    }

    fun extractScreenNameFromUserUrl(url: String): String? {
        return StringUtil.extractMatchString("https?://twitter.com/([^/]+)$", url, null)
    }

    fun createTwitterSearchUrl(hashtagOrMention: String): String {
        return "https://twitter.com/search?q=" + StringUtil.urlEncodeNN(hashtagOrMention)
    }

    fun createTwitterUserUrl(screenName: String): String {
        return "https://twitter.com/" + StringUtil.urlEncodeNN(screenName)
    }

    fun isTwitterHostUrl(imageUrl: URL): Boolean {
        // This is a suffix check, so any subdomain of twitter.com passes. A null host gives false.
        return imageUrl.host?.endsWith("twitter.com") == true
    }
}
