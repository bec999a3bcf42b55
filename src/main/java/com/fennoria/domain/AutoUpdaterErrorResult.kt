/*
 * Records one auto-update failure and converts it to and from a JSONObject, with fromJson reading
 * back the keys that toJson writes.
 */
package com.fennoria.domain

import org.json.JSONObject

/**
 * 自動更新でエラー発生
 */
data class AutoUpdaterErrorResult(
    val accountIdWIN: AccountIdWIN,
    val title: String,
    val errorMessage: String,
    val stackTrace: String,
    val elapsedMillis: Long
) {
    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("accountId", accountIdWIN.accountId.value)
        jsonObject.put("instanceName", accountIdWIN.instanceName.rawValue)
        jsonObject.put("title", title)
        jsonObject.put("errorMessage", errorMessage)
        jsonObject.put("stackTrace", stackTrace)
        // The key is "elapsedTime", not the property name; fromJson reads the same key.
        jsonObject.put("elapsedTime", elapsedMillis)
        return jsonObject
    }

    companion object {
        /**
         * Missing keys throw JSONException from getLong or getString, except instanceName, which
         * falls back to the twitter instance for JSON written without it.
         */
        fun fromJson(jsonObject: JSONObject): AutoUpdaterErrorResult {
            return AutoUpdaterErrorResult(
                AccountIdWIN(
                    AccountId(jsonObject.getLong("accountId")),
                    InstanceName(jsonObject.optString("instanceName", InstanceName.twitter.rawValue))
                ),
                jsonObject.getString("title"),
                jsonObject.getString("errorMessage"),
                jsonObject.getString("stackTrace"),
                jsonObject.getLong("elapsedTime")
            )
        }
    }
}
