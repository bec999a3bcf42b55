/*
 * Process-wide icon colors per function group, which load replaces from SharedPreferences.
 */
package com.fennoria.domain

import android.content.SharedPreferences

import jp.quasatro.util.MyLog

object FuncColor {
    val DEFAULT_TWITTER_ACTION = TPColor.COLOR_LIGHTGREEN
    val DEFAULT_TWITTER_ACTION_DELETE = TPColor.COLOR_RED1
    val DEFAULT_STREAMING = TPColor.COLOR_ORANGE
    val DEFAULT_VIEW = TPColor.COLOR_SKYBLUE
    val DEFAULT_SHARE = TPColor.COLOR_PURPLE1
    val DEFAULT_CONFIG = TPColor.COLOR_BLUE

    var twitterAction = DEFAULT_TWITTER_ACTION
    var twitterActionDelete = DEFAULT_TWITTER_ACTION_DELETE
    var streaming = DEFAULT_STREAMING
    var view = DEFAULT_VIEW
    var share = DEFAULT_SHARE
    var config = DEFAULT_CONFIG

    /**
     * Not read from preferences; load sets it from the current theme's lightness.
     */
    var twiccaDebug = TPColor.COLOR_BLACK2

    fun load(pref: SharedPreferences) {
        // アイコン色取得
        try {
            twitterAction = pref.getIconColor("FuncColorTwact", DEFAULT_TWITTER_ACTION)
            twitterActionDelete = pref.getIconColor("FuncColorTwactDelete", DEFAULT_TWITTER_ACTION_DELETE)
            streaming = pref.getIconColor("FuncColorStreaming", DEFAULT_STREAMING)
            view = pref.getIconColor("FuncColorView", DEFAULT_VIEW)
            share = pref.getIconColor("FuncColorShare", DEFAULT_SHARE)
            config = pref.getIconColor("FuncColorConfig", DEFAULT_CONFIG)
        } catch (e: ClassCastException) {
            MyLog.e(e)
        }

        // Outside the try, so it is still set when a ClassCastException stops the color reads.
        twiccaDebug = if (Theme.currentTheme.isLightTheme) TPColor.COLOR_BLACK2 else TPColor.COLOR_WHITE2
    }

    /**
     * Wraps the stored int in TPColor, using the default's int when the key is missing.
     */
    private fun SharedPreferences.getIconColor(key: String, defaultColor: TPColor): TPColor {
        return TPColor(getInt(key, defaultColor.value))
    }
}
