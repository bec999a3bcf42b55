package com.fennoria.common.util

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import jp.quasatro.util.MyContext

object PrefUtil {
    var mSharedPreferencesFilenameForTesting: String? = null

    val sharedPreferences: SharedPreferences
        get() {
            val applicationContext = MyContext.getContext()
            // The lookup runs on every access. While a testing filename is set, that private file
            // replaces the default preferences.
            mSharedPreferencesFilenameForTesting?.let {
                return applicationContext.getSharedPreferences(it, Context.MODE_PRIVATE)
            } ?: run {
                return PreferenceManager.getDefaultSharedPreferences(applicationContext)
            }
        }
}
