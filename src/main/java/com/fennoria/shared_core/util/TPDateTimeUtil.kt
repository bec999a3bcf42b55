/*
 * Turns a Date into display text. Older moments get a locale-aware medium date plus time; moments
 * under a day old get the time followed by an "n minutes ago" or "n hours ago" string.
 * formatDateTextOrElapsedTime measures elapsed seconds against the system clock and passes them to
 * the private helper that picks the form. A Mastodon date string is parsed first and returned
 * unchanged if parsing fails, and a null context or date gives empty text.
 */
package com.fennoria.shared_core.util

import android.annotation.SuppressLint
import android.content.Context

import com.fennoria.shared_core.R

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TPDateTimeUtil {
    @Suppress("DEPRECATION")
    private fun formatDateTextAfterL(context: Context, date: Date): CharSequence {
        val dateFormat: DateFormat = android.text.format.DateFormat.getMediumDateFormat(context)
        val timeFormat: DateFormat = android.text.format.DateFormat.getTimeFormat(context)

        return dateFormat.format(date) + " " + timeFormat.format(date)
    }

    @Suppress("DEPRECATION")
    private fun formatDateTextOrElapsedTimeAfterL(context: Context, date: Date, diffSeconds: Long): CharSequence {
        // 86400 seconds (one day) or more falls back to the full date and time.
        if (diffSeconds >= 24 * 60 * 60) {
            return formatDateTextAfterL(context, date)
        }

        val timeFormat: DateFormat = android.text.format.DateFormat.getTimeFormat(context)
        val timePrefix = timeFormat.format(date)

        val elapsed: CharSequence
        // Minutes use integer division, so 150 s gives 2, and exactly 3600 s shows as 60 minutes;
        // anything under 120 s gives 0 or 1 and takes the singular string.
        if (diffSeconds <= 60 * 60) {
            val diffMinutes = diffSeconds / 60
            elapsed = timePrefix + " " + context.getString(
                if (diffMinutes <= 1) R.string.view_date_minute_ago else R.string.view_date_minutes_ago,
                diffMinutes
            )
        } else {
            // Hours are truncated, so 7199 s gives 1 hour and 7200 s gives 2.
            val diffHours = diffSeconds / (60 * 60)
            elapsed = timePrefix + " " + context.getString(
                if (diffHours == 1L) R.string.view_date_hour_ago else R.string.view_date_hours_ago,
                diffHours
            )
        }

        return elapsed
    }

    /**
     * 時刻を表すテキストを整形
     *
     * @param date 時刻
     * @param context 整形に使用するコンテキスト
     * @return 時刻を表すテキスト
     */
    fun formatDateText(context: Context, date: Date?): CharSequence {
        return if (date == null) {
            ""
        } else formatDateTextAfterL(context, date)
    }

    /**
     * 時刻またはn分前、n時間前などの経過時間を表すテキストを整形
     *
     * @param date 時刻
     * @param context 整形に使用するコンテキスト
     * @return 時刻または経過時間を表すテキスト
     */
    fun formatDateTextOrElapsedTime(context: Context?, date: Date?): CharSequence {
        return if (context == null) {
            ""
        } else if (date == null) {
            ""
        } else {
            var diffSeconds: Long = 0

            val dateTime = date.time
            val currentTimeMillis = System.currentTimeMillis()
            val diffMillis = currentTimeMillis - dateTime

            // A date in the future leaves diffSeconds at 0, so it shows as the time plus the
            // minute form with 0.
            if (diffMillis >= 0) {
                diffSeconds = diffMillis / 1000
            }

            formatDateTextOrElapsedTimeAfterL(context, date, diffSeconds)
        }
    }

    fun formatDateTextOrElapsedTimeForMastodonDateString(context: Context?, dateString: String): CharSequence {
        val date = Mastodon4jUtil.parseDate(dateString) ?: return dateString
        return formatDateTextOrElapsedTime(context, date)
    }

    @SuppressLint("SimpleDateFormat")
    fun formatHmsText(date: Date): CharSequence {
        // HH is the 24-hour clock, formatted in the default time zone.
        return SimpleDateFormat("HH:mm:ss").format(date)
    }

    @Throws(ParseException::class)
    fun formatMoviePropertyDate(dateText: String): CharSequence {
        // The input is a compact UTC timestamp with milliseconds; a mismatch makes parse throw
        // ParseException, declared for Java callers.
        val sourceDateFormat = SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US)
        sourceDateFormat.timeZone = TimeZone.getTimeZone("GMT")

        val date = sourceDateFormat.parse(dateText)
        // kk is the 1–24 hour field, so midnight shows as 24.
        return android.text.format.DateFormat.format("yyyy/MM/dd kk:mm:ss", date)
    }
}
