/*
 * Models messages keyed by package name, parsed from a JSON object whose values hold a level,
 * ticker and detail texts plus Japanese variants. fromJson fills a TreeMap, so entries stay sorted
 * by key. getApplicationEntry picks the entry for the running package and prefers a ".debug" key
 * in debug mode.
 */
package com.fennoria.shared_core.domain

import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import org.json.JSONException
import org.json.JSONObject
import java.util.SortedMap
import java.util.TreeMap

data class RemoteMessage(val packageToEntries: SortedMap<String, RemoteMessageEntry>) {

    data class RemoteMessageEntry(
        val level: String,
        val ticker: String,
        val detail: String,
        val jaTicker: String,
        val jaDetail: String
    ) {
        fun getColorOfLevel(): Int {
            // Any level other than exactly "info" gets the second color, including unknown or
            // misspelled levels.
            return if (level == "info") 0xFFE0FFE0.toInt() else 0xFFFFE0E0.toInt()
        }
    }

    fun getApplicationEntry(myPackageName: String): RemoteMessageEntry? {
        // In debug mode, "pkg.debug" wins when present; otherwise the plain "pkg" entry is used,
        // and the result is null if neither exists.
        return (if (TkConfig.debugMode.value) {
            packageToEntries["$myPackageName.debug"]
        } else {
            null
        }) ?: packageToEntries[myPackageName]
    }

    companion object {

        /**
         * Holds no entries, so getApplicationEntry returns null for every package.
         */
        fun getEmptyValue(): RemoteMessage {
            return RemoteMessage(TreeMap())
        }

        // IN: {"com.fennoria": {"ticker": "ダウンロード失敗しました", "detail": "ダウンロード通信に失敗しました。通信状態を確認して下さい。"}}
        fun fromJson(jsonText: String, logger: MyLogger): RemoteMessage? {
            try {
                val rootJson = JSONObject(jsonText)
                val packageToEntries = TreeMap<String, RemoteMessageEntry>()
                val it = rootJson.keys()
                while (it.hasNext()) {
                    val packageName = it.next()
                    logger.dd("[$packageName]")
                    val entry = rootJson.get(packageName)
                    // Keys whose value is not an object are skipped without failing the whole
                    // parse.
                    if (entry is JSONObject) {
                        // Missing fields become defaults: level "info" and empty texts.
                        val level = entry.optString("level", "info")
                        val ticker = entry.optString("ticker", "")
                        val detail = entry.optString("detail", "")
                        val jaTicker = entry.optString("jaTicker", "")
                        val jaDetail = entry.optString("jaDetail", "")

                        val element = RemoteMessageEntry(level, ticker, detail, jaTicker, jaDetail)

                        packageToEntries[packageName] = element
                    }
                }
                return RemoteMessage(packageToEntries)

            } catch (e: JSONException) {
                logger.ee(e)
            }
            // Malformed JSON yields null, which differs from getEmptyValue's empty but usable
            // result.
            return null
        }
    }

}
