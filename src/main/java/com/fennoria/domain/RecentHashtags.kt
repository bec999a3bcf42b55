package com.fennoria.domain

import android.content.SharedPreferences

import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil

import java.util.LinkedList

import org.json.JSONArray


/**
 * 最近使ったハッシュタグ("#"なし)。新しいものが先頭。
 */
object RecentHashtags {
    private const val MAX_COUNT = 30

    /**
     * Moves the tag to the top (or puts it there) and saves at once. The oldest entries past
     * MAX_COUNT are dropped.
     */
    fun add(hashtag: String) {
        val list = load(PrefUtil.sharedPreferences)
        list.remove(hashtag)
        list.addFirst(hashtag)
        while (list.size > MAX_COUNT) {
            list.removeLast()
        }
        save(list)
    }

    /**
     * Broken stored JSON gives an empty list.
     */
    fun load(pref: SharedPreferences): LinkedList<String> =
        LinkedList(PrefUtil.getStringList(pref, Pref.KEY_RECENT_HASHTAGS))

    fun save(list: LinkedList<String>) {
        PrefUtil.sharedPreferences.edit().putString(Pref.KEY_RECENT_HASHTAGS, JSONArray(list).toString()).apply()
    }
}
