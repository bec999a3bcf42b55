/*
 * Returns the app's SharedPreferences and reads string lists stored in them as JSON arrays. When a
 * test file name is set, a private file with that name is used; otherwise the default preferences
 * are used.
 */
package com.fennoria.common.util

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import jp.quasatro.util.MyContext
import jp.quasatro.util.MyLog

import org.json.JSONArray
import org.json.JSONException

object PrefUtil {
    /**
     * When non-null, sharedPreferences opens this file instead of the default store, so set it
     * before any read.
     */
    var mSharedPreferencesFilenameForTesting: String? = null

    val sharedPreferences: SharedPreferences
        /**
         * The JVM name keeps this getter from clashing with getSharedPreferences() below.
         */
        @JvmName("sharedPreferences") get() {
            val applicationContext = MyContext.context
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

    /**
     * The JSON array of strings stored under key; a missing or broken entry gives an empty list.
     */
    fun getStringList(pref: SharedPreferences, key: String): ArrayList<String> {
        val list = ArrayList<String>()
        // A missing key returns the empty list without parsing.
        val json = pref.getString(key, null) ?: return list
        try {
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                list.add(array.getString(i))
            }
        } catch (e: JSONException) {
            MyLog.e(e)
            // Dropping items read before the failure means the result is either the whole array or
            // empty.
            list.clear()
        }
        return list
    }
}
