package com.fennoria.domain

import android.content.SharedPreferences

import com.fennoria.common.Pref

import twitter4j.User

/**
 * Twitter のプロフィール画像URLをサイズ別に作る
 */
object ProfileImage {
    /**
     * suffix replaces the "_normal" that Twitter puts before the file extension.
     */
    enum class ThumbnailQuality(val suffix: String) {
        MINI("_mini"),
        NORMAL("_normal"),
        BIGGER("_bigger"),
        X400("_400x400"),
        ORIGINAL(""),
    }

    private val NORMAL_SUFFIX_REGEX = Regex("_normal(\\.[A-Za-z0-9]+)?$")

    /**
     * The size used for user icons in lists and menus.
     */
    var qualitySetting = ThumbnailQuality.BIGGER

    /**
     * An unknown stored name keeps the default.
     */
    fun load(pref: SharedPreferences) {
        val name = pref.getString(Pref.KEY_PROFILE_IMAGE_QUALITY, null)
        qualitySetting = ThumbnailQuality.values().firstOrNull { it.name == name } ?: ThumbnailQuality.BIGGER
    }

    fun getUrlByQualitySetting(user: User?): String? {
        user ?: return null
        return getUrl(user, qualitySetting)
    }

    /**
     * Null when the user has no image URL. A URL without the "_normal" suffix (such as a default
     * image) is returned unchanged.
     */
    fun getUrl(user: User, quality: ThumbnailQuality): String? {
        val url = user.profileImageURLHttps ?: user.profileImageURL ?: return null
        return url.replace(NORMAL_SUFFIX_REGEX) { m -> quality.suffix + m.groupValues[1] }
    }
}
