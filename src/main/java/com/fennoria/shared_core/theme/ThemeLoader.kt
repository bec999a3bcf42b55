/*
 * Sets every colour field of a Theme in two passes over the same fields. The first pass copies the
 * fixed values of the theme id and picks text colours by whether the id is a light theme. The
 * second overrides each field with a string stored under the field name plus the id, and keeps the
 * first-pass value when that key is missing or does not parse.
 */
@file:JvmName("ThemeLoader")

package com.fennoria.shared_core.theme

import android.content.SharedPreferences
import android.graphics.Color
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.domain.ThemeFixValue
import jp.quasatro.util.MyLog

/**
 * Fills the colours for the theme's id: first the defaults of the id, then the custom design
 * colours saved per id ("bgColor<id>", "titleTextColor<id>" ..., as "#rrggbb"; the background
 * ones only while "customBg<id>" is on).
 */
fun Theme.load(pref: SharedPreferences = PrefUtil.sharedPreferences) {
    val fix = ThemeFixValue.get(id)
    bgColor = fix.bgColor
    bgMentionColor = fix.bgColor
    bgRtColor = fix.bgColor
    tabColor = fix.tabColor
    actionBarColor = fix.actionBarColor
    statusBarColor = fix.statusBarColor
    listDividerColor = fix.listDividerColor
    mySelectDialogItemRightIconColor = fix.mySelectDialogItemRightIconColor
    if (fix.isLightTheme) {
        titleTextColor = TPColor(Color.BLACK)
        bodyTextColor = TPColor(Color.BLACK)
    } else {
        titleTextColor = TPColor(Color.WHITE)
        bodyTextColor = TPColor(Color.rgb(0xE0, 0xE0, 0xE0))
    }
    dateTextColor = TPColor(Color.GRAY)
    readTextColor = TPColor(Color.GRAY)
    mentionTextColor = TPColor.COLOR_GREEN
    mytweetTextColor = TPColor.COLOR_GREEN
    urlColor = TPColor(Color.rgb(36, 119, 179))
    bgGradDiffLevel = TPColor.GRAD_DIFF_DEFAULT

    // The key is name followed by the id as a string. A value that Color.parseColor rejects is
    // logged and the default is kept, so one bad entry never stops the load.
    fun color(name: String, default: TPColor): TPColor {
        val text = pref.getString(name + id, null) ?: return default
        return try {
            TPColor(Color.parseColor(text))
        } catch (e: IllegalArgumentException) {
            MyLog.e(e)
            default
        }
    }

    customBg = pref.getBoolean("customBg$id", false)
    if (customBg) {
        bgColor = color("bgColor", bgColor)
        // bgMentionColor and bgRtColor fall back to the custom bgColor just read, not the fixed
        // one, so storing only bgColor recolours all three backgrounds.
        bgMentionColor = color("bgMentionColor", bgColor)
        bgRtColor = color("bgRtColor", bgColor)
    }
    // Read whether or not customBg is on; with no stored value, the default set above stays.
    bgGradDiffLevel = pref.getInt("bgGradDiffLevel$id", bgGradDiffLevel)
    titleTextColor = color("titleTextColor", titleTextColor)
    dateTextColor = color("dateTextColor", dateTextColor)
    bodyTextColor = color("bodyTextColor", bodyTextColor)
    mentionTextColor = color("mentionTextColor", mentionTextColor)
    mytweetTextColor = color("mytweetTextColor", mytweetTextColor)
    readTextColor = color("readTextColor", readTextColor)
    urlColor = color("urlColor", urlColor)
    tabColor = color("tabColor", tabColor)
    actionBarColor = color("actionBarColor", actionBarColor)
    statusBarColor = color("statusBarColor", statusBarColor)
}
