package com.fennoria.common.util

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import jp.quasatro.util.MyContext

object PrefUtil {
    var mSharedPreferencesFilenameForTesting: String? = null

    val sharedPreferences: SharedPreferences
        @JvmName("sharedPreferences") get() {
            val applicationContext = MyContext.context
            // The lookup runs on every access. While a testing filename is set, that private file
            // replaces the default preferences.
            mSharedPreferencesFilenameForTesting?.let {
                return applicationContext.getSharedPreferences(it, Context.MODE_PRIVATE)
            } ?: run {
                return PreferenceManager.getDefaultSharedPreferences(applicationContext)
            }
        }

    /**
     * Call form of sharedPreferences, for the callers that write getSharedPreferences().
     */
    fun getSharedPreferences(): SharedPreferences = sharedPreferences
}
