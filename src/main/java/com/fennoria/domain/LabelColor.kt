package com.fennoria.domain

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color

import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil

import org.json.JSONArray
import org.json.JSONObject

import jp.quasatro.util.MyLog

/**
 * ユーザごとのカラーラベル。ユーザIDは ColorBox ごとに持ち、SharedPreferences に保存する。
 *
 * Keys, N being the box id: "LabelColorN" = JSON array of Twitter user ids, "LabelColorInstanceN"
 * = JSON object of instance name to an array of Mastodon user ids, "CustomLabelColorN" = the
 * box's colour when changed, "LabelColorOrder" = JSON array of box ids in display order.
 * The overloads without an InstanceName mean Twitter.
 */
object LabelColor {
    /**
     * "No label". A colour equal to it (0xFF000000) counts as none, which is why a saved black is
     * stored one higher (TPColor.COLOR_BLACK11).
     */
    val LABEL_COLOR_NONE = TPColor(Color.BLACK)
    val LABEL_COLOR_DEFAULT = TPColor(TPColor.ICON_DEFAULT_COLOR.value)

    private val colorBoxes: List<ColorBox> = listOf(
        ColorBox(ColorBoxId(1), TPColor.COLOR_RED1, R.string.color_label_red),
        ColorBox(ColorBoxId(2), TPColor.COLOR_ORANGE, R.string.color_label_orange),
        ColorBox(ColorBoxId(3), TPColor.COLOR_YELLOW, R.string.color_label_yellow),
        ColorBox(ColorBoxId(4), TPColor.COLOR_LIGHTGREEN, R.string.color_label_green),
        ColorBox(ColorBoxId(5), TPColor.COLOR_SKYBLUE, R.string.color_label_skyblue),
        ColorBox(ColorBoxId(6), TPColor.COLOR_BLUE, R.string.color_label_blue),
        ColorBox(ColorBoxId(7), TPColor.COLOR_PURPLE1, R.string.color_label_purple),
        ColorBox(ColorBoxId(8), TPColor.COLOR_PINK, R.string.color_label_pink),
    ).onEach { it.color = TPColor(it.defaultColor.value) }

    private var orderedColorBoxes: List<ColorBox> = colorBoxes

    fun getAllOrderedColorBoxes(): List<ColorBox> = orderedColorBoxes

    fun getAllColorInfo(): List<ColorInfo> = orderedColorBoxes.map { ColorInfo(it) }

    fun getUserColor(userId: Long): TPColor = getUserColor(InstanceName.twitter, userId)

    @Synchronized
    fun getUserColor(instanceName: InstanceName, userId: Long): TPColor {
        return colorBoxes.firstOrNull { it.getUserSetOf(instanceName).contains(userId) }?.color
            ?: LABEL_COLOR_NONE
    }

    fun getUserColorOrDefaultMenuColor(userId: Long, defaultMenuColor: TPColor): TPColor {
        return getUserColor(userId).or(defaultMenuColor)
    }

    /**
     * colorId is the box id as a Long (ColorInfo.colorId); an unknown id changes nothing.
     */
    fun setUserColor(userId: Long, colorId: Long) {
        val box = colorBoxes.firstOrNull { it.colorBoxId.rawValue.toLong() == colorId } ?: return
        setUserColor(InstanceName.twitter, userId, box.colorBoxId)
    }

    /**
     * A user is in one box at most, so any earlier label is removed first. Call saveUsers to keep
     * the change.
     */
    @Synchronized
    fun setUserColor(instanceName: InstanceName, userId: Long, colorBoxId: ColorBoxId) {
        val box = colorBoxes.firstOrNull { it.colorBoxId == colorBoxId } ?: return
        removeUserColor(instanceName, userId)
        if (instanceName.isTwitter()) {
            box.userIdsForTwitter.add(userId)
        } else {
            box.userIdsByInstanceName.getOrPut(instanceName) { HashSet() }.add(userId)
        }
    }

    fun removeUserColor(userId: Long) {
        removeUserColor(InstanceName.twitter, userId)
    }

    @Synchronized
    fun removeUserColor(instanceName: InstanceName, userId: Long) {
        for (box in colorBoxes) {
            if (instanceName.isTwitter()) {
                box.userIdsForTwitter.remove(userId)
            } else {
                box.userIdsByInstanceName[instanceName]?.remove(userId)
            }
        }
    }

    /**
     * Writes the users of every box (apply, so in the background).
     */
    @Synchronized
    fun saveUsers() {
        val editor = PrefUtil.sharedPreferences.edit()
        for (box in colorBoxes) {
            editor.putString(Pref.KEY_LABEL_COLOR_PREFIX + box.colorBoxId, JSONArray(box.userIdsForTwitter).toString())

            val instances = JSONObject()
            for ((instanceName, ids) in box.userIdsByInstanceName) {
                if (ids.isNotEmpty()) {
                    instances.put(instanceName.rawValue, JSONArray(ids))
                }
            }
            editor.putString(Pref.KEY_INSTANCE_LABEL_COLOR_PREFIX + box.colorBoxId, instances.toString())
        }
        editor.apply()
    }

    /**
     * Replaces the users, colours and order of all boxes with the stored ones. A broken entry is
     * logged and leaves that box empty.
     */
    @Synchronized
    fun load(pref: SharedPreferences) {
        for (box in colorBoxes) {
            box.color = TPColor(pref.getInt(Pref.KEY_CUSTOM_LABEL_COLOR_PREFIX + box.colorBoxId, box.defaultColor.value))
            box.userIdsForTwitter.clear()
            box.userIdsByInstanceName.clear()
            try {
                pref.getString(Pref.KEY_LABEL_COLOR_PREFIX + box.colorBoxId, null)?.let {
                    box.userIdsForTwitter.addAll(readIds(it))
                }
                pref.getString(Pref.KEY_INSTANCE_LABEL_COLOR_PREFIX + box.colorBoxId, null)?.let {
                    val instances = JSONObject(it)
                    for (name in instances.keys()) {
                        box.userIdsByInstanceName[InstanceName(name)] = readIds(instances.getJSONArray(name).toString())
                    }
                }
            } catch (e: Exception) {
                // JSONException, or JSONLongArrayTokenizer rejecting anything but digits.
                MyLog.e(e)
            }
        }

        // Boxes missing from the stored order follow the listed ones in their default order.
        val order = pref.getString(Pref.KEY_LABEL_COLOR_ORDER, null)?.let { readIds(it) } ?: emptySet()
        orderedColorBoxes = order.mapNotNull { id -> colorBoxes.firstOrNull { it.colorBoxId.rawValue.toLong() == id } } +
                colorBoxes.filter { it.colorBoxId.rawValue.toLong() !in order }
    }

    /**
     * Keeps the stored order (LinkedHashSet).
     */
    private fun readIds(jsonText: String): HashSet<Long> {
        val ids = LinkedHashSet<Long>()
        val t = JSONLongArrayTokenizer(jsonText)
        while (true) {
            val id = t.nextLong()
            if (id == -1L) break
            ids.add(id)
        }
        return ids
    }

    /**
     * One box as seen by the Twitter screens: users are its Twitter user ids.
     */
    class ColorInfo(private val box: ColorBox) {
        val colorId: Long
            get() = box.colorBoxId.rawValue.toLong()
        val color: TPColor
            get() = box.color
        val users: Collection<Long>
            get() = box.userIdsForTwitter

        fun getColorName(context: Context, preferences: SharedPreferences): String {
            return box.getBoxName(context, preferences)
        }
    }
}
