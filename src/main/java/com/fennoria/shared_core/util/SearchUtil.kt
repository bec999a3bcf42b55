package com.fennoria.shared_core.util

import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil

object SearchUtil {
    /**
     * The typed text with the search settings added as operators: "lang:<code>" unless the
     * language is "all", and "-filter:retweets" while retweets are excluded. An operator the text
     * already has is not added again.
     */
    fun makeRealQueryText(query: String): String {
        val pref = PrefUtil.sharedPreferences
        val sb = StringBuilder(query.trim())

        val lang = pref.getString(Pref.KEY_SEARCH_LANG, Pref.SEARCH_LANG_DEFAULT) ?: Pref.SEARCH_LANG_DEFAULT
        if (lang != Pref.SEARCH_LANG_DEFAULT && !query.contains("lang:")) {
            sb.append(" lang:").append(lang)
        }

        if (pref.getBoolean(Pref.KEY_EXCLUDE_RT_FROM_SEARCH, true) && !query.contains("filter:retweets")) {
            sb.append(" -filter:retweets")
        }
        return sb.toString()
    }
}
