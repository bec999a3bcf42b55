/*
 * Groups users under a colored label, keeping Twitter user ids apart from per-instance id sets,
 * and resolves the box's display name from preferences.
 */
package com.fennoria.domain

import android.content.Context
import android.content.SharedPreferences

import com.fennoria.common.util.PrefUtil

import java.util.HashMap
import java.util.HashSet

class ColorBox (
    val colorBoxId: ColorBoxId,
    val defaultColor: TPColor,
    val defaultBoxNameId: Int
) {
    /**
     * Starts at TPColor(0), not defaultColor, until something assigns it.
     */
    var color: TPColor = TPColor(0)

    val userIdsForTwitter = HashSet<Long>()
    val userIdsByInstanceName = HashMap<InstanceName, HashSet<Long>>()

    fun getAllUserCount() : Int {
        val tw = userIdsForTwitter.count()

        // Counts ids across every instance set, so an id held under two instances counts twice.
        val mst = userIdsByInstanceName.map { it.value.count() }.sum()
        return tw + mst
    }

    fun getBoxName(context: Context, preferences: SharedPreferences?) : String {
        val defaultValue = context.getString(defaultBoxNameId)
        return getBoxNameOrDefault(preferences, defaultValue)
    }

    fun getBoxNameOrDefault(preferences: SharedPreferences?, defaultBoxName: String) : String {
        // The key embeds colorBoxId, so each box has its own name; a null preferences object
        // yields the default.
        return preferences?.getString("LabelColorName$colorBoxId", defaultBoxName) ?: defaultBoxName
    }

    fun getUserSetOf(instanceName: InstanceName): Set<Long> {
        if (instanceName.isTwitter()) {
            return userIdsForTwitter
        }

        // Instances without an entry get an empty read-only set that isn't linked to the map.
        return userIdsByInstanceName[instanceName] ?: emptySet()
    }

    fun setCustomBoxName(name: String?) {
        val editor = PrefUtil.getSharedPreferences().edit()
        if (name.isNullOrEmpty()) {
            // カスタム名を消す
            editor.remove("LabelColorName$colorBoxId")
        } else {
            // カスタム名を設定
            editor.putString("LabelColorName$colorBoxId", name)
        }
        editor.apply()
    }
}
