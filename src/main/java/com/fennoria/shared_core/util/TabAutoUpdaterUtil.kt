/*
 * Converts lists of auto-updater error and fetch results to JSON arrays through each item's
 * toJson, and parses fetch results back from JSON text with fromJson.
 */
package com.fennoria.shared_core.util

import com.fennoria.domain.AutoUpdaterErrorResult
import com.fennoria.domain.AutoUpdaterFetchResult
import jp.quasatro.util.MyLog
import org.json.JSONArray
import org.json.JSONException

// 自動更新共通ユーティリティ
object TabAutoUpdaterUtil {

    @Throws(JSONException::class)
    fun errorResultsToJsonArray(array: List<AutoUpdaterErrorResult>): JSONArray {
        val jsonArray = JSONArray()
        array.forEach {
            jsonArray.put(it.toJson())
        }
        return jsonArray
    }

    fun fetchResultsToJsonArray(array: List<AutoUpdaterFetchResult>): JSONArray {
        val jsonArray = JSONArray()
        array.forEach {
            jsonArray.put(it.toJson())
        }
        return jsonArray
    }

    /**
     * Any JSONException, such as malformed text or a non-object element, is logged and yields an
     * empty list, dropping items already parsed, so bad input looks the same as an empty array.
     */
    fun jsonArrayTextToFetchResults(jsonText: String): List<AutoUpdaterFetchResult> {
        val list = mutableListOf<AutoUpdaterFetchResult>()
        try {
            val jsonArray = JSONArray(jsonText)
            for (i in 0 until jsonArray.length()) {
                val json = jsonArray.getJSONObject(i)
                list.add(AutoUpdaterFetchResult.fromJson(json))
            }
            return list
        } catch (e: JSONException) {
            MyLog.ee(e)
            return emptyList()
        }
    }
}
