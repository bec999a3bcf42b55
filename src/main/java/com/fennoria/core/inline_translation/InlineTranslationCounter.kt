/*
 * Keeps the day's translation count in shared preferences as two entries: the day as yyyyMMdd
 * text, and the count. Reading gives the stored count only if the stored day equals today, else 0.
 * Counting up rewrites both entries, so the first count on a new day stores 1.
 * isExceededDailyLimit is true from the hundredth count on.
 */
package com.fennoria.core.inline_translation

import androidx.core.content.edit
import com.fennoria.common.util.PrefUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import jp.quasatro.util.MyLogger

/**
 * Counts the cloud translations of the current day (local time) in the preferences; a new day
 * starts again from 0.
 */
class InlineTranslationCounter(private val logger: MyLogger) {
    /**
     * Locale.US keeps the digits ASCII whatever the device locale is. The default time zone
     * decides where the day ends.
     */
    private val today: String
        get() = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    val countOfDay: Int
        get() {
            val pref = PrefUtil.sharedPreferences
            return if (pref.getString(KEY_DAY, null) == today) pref.getInt(KEY_COUNT, 0) else 0
        }

    val isExceededDailyLimit: Boolean
        get() = countOfDay >= DAILY_LIMIT

    fun countUpOfDay() {
        val count = countOfDay + 1
        PrefUtil.sharedPreferences.edit {
            putString(KEY_DAY, today)
            putInt(KEY_COUNT, count)
        }
        logger.dd("count[$count]")
    }

    companion object {
        private const val KEY_DAY = "InlineTranslationCountDay"
        private const val KEY_COUNT = "InlineTranslationCountOfDay"
        const val DAILY_LIMIT = 100
    }
}
