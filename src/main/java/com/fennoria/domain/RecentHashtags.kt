package com.fennoria.domain

import android.content.SharedPreferences

import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil

import java.util.LinkedList

import org.json.JSONArray
import org.json.JSONException

import jp.quasatro.util.MyLog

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
    fun load(pref: SharedPreferences): LinkedList<String> {
        val list = LinkedList<String>()
        val json = pref.getString(Pref.KEY_RECENT_HASHTAGS, null) ?: return list
        try {
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                list.add(array.getString(i))
            }
        } catch (e: JSONException) {
            MyLog.e(e)
        }
        return list
    }

    fun save(list: LinkedList<String>) {
        val array = JSONArray()
        list.forEach { array.put(it) }
        PrefUtil.sharedPreferences.edit().putString(Pref.KEY_RECENT_HASHTAGS, array.toString()).apply()
    }
}
