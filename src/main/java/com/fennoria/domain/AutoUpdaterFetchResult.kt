/*
 * Records one finished auto-update fetch for a tab and converts it to and from a JSONObject, using
 * the same keys in both directions.
 */
package com.fennoria.domain

import org.json.JSONObject

/**
 * 自動更新で取得完了
 */
data class AutoUpdaterFetchResult(
    val accountIdWIN: AccountIdWIN,
    val title: String,
    val tabId: TabId,
    val insertedCount: Int,
    val notifiableTweetsCount: Int,
    val rateLimit: String,
    val fetchTime: Long,
    val elapsedTime: Long,
    val fetchStartedAt: Long,
) {
    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("accountId", accountIdWIN.accountId.value)
        jsonObject.put("instanceName", accountIdWIN.instanceName.rawValue)
        jsonObject.put("title", title)
        // Stores the tab id as its raw Long, which fromJson wraps back in TabId.
        jsonObject.put("tabId", tabId.value)
        jsonObject.put("insertedCount", insertedCount)
        jsonObject.put("notifiableTweetsCount", notifiableTweetsCount)
        jsonObject.put("rateLimit", rateLimit)
        jsonObject.put("fetchTime", fetchTime)
        jsonObject.put("elapsedTime", elapsedTime)
        jsonObject.put("fetchStartedAt", fetchStartedAt)
        return jsonObject
    }

    companion object {
        /**
         * Most keys are required and throw JSONException when absent, but three fall back:
         * instanceName to the twitter instance, notifiableTweetsCount to -1, and fetchStartedAt to
         * 0, so JSON saved without them still loads.
         */
        fun fromJson(jsonObject: JSONObject): AutoUpdaterFetchResult {
            return AutoUpdaterFetchResult(
                AccountIdWIN(
                    AccountId(jsonObject.getLong("accountId")),
                    InstanceName(jsonObject.optString("instanceName", InstanceName.twitter.rawValue))
                ),
                jsonObject.getString("title"),
                TabId(jsonObject.getLong("tabId")),
                jsonObject.getInt("insertedCount"),
                jsonObject.optInt("notifiableTweetsCount", -1),
                jsonObject.getString("rateLimit"),
                jsonObject.getLong("fetchTime"),
                jsonObject.getLong("elapsedTime"),
                jsonObject.optLong("fetchStartedAt", 0),
            )
        }
    }
}
