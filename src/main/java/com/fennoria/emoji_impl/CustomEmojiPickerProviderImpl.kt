/*
 * Keeps a per-instance history of used custom emoji names in shared preferences;
 * updateEmojiHistoryToTopOrAdd rewrites the list and loadEmojiHistory reads the same key back.
 */
package com.fennoria.emoji_impl

import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.InstanceName
import com.fennoria.shared_api.CustomEmojiPickerProvider
import jp.quasatro.util.MyLogger
import org.json.JSONArray

/**
 * The recent emoji of each instance, newest first, kept in prefs as a JSON array of names.
 */
class CustomEmojiPickerProviderImpl : CustomEmojiPickerProvider {

    override fun updateEmojiHistoryToTopOrAdd(emojiName: String, instanceName: InstanceName, logger: MyLogger) {
        val pref = PrefUtil.getSharedPreferences()
        // The key includes the instance name, so each server keeps a separate history.
        val key = "EmojiHistory_" + instanceName.rawValue
        val history = PrefUtil.getStringList(pref, key)
        // Removing first means a reused name moves to the top instead of appearing twice.
        history.remove(emojiName)
        history.add(0, emojiName)
        // Trims from the end, so the oldest names past MAX_HISTORY are dropped.
        while (history.size > MAX_HISTORY) history.removeAt(history.size - 1)
        pref.edit().putString(key, JSONArray(history).toString()).apply()
        logger.dd("emoji history[$instanceName]: ${history.size}")
    }

    override fun loadEmojiHistory(instanceName: InstanceName): List<String> =
        PrefUtil.getStringList(PrefUtil.getSharedPreferences(), "EmojiHistory_" + instanceName.rawValue)

    private companion object {
        const val MAX_HISTORY = 50
    }
}
