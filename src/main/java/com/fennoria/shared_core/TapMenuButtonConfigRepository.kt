/*
 * Holds the seven tap-menu shortcut button actions and their per-button twicca plugin package
 * names. It loads them from a JSON array string in SharedPreferences under the key given at
 * construction and saves them back there. loadTapMenuShortcutButtonConfig first resets both arrays
 * to defaults chosen by key and edition, then overlays whatever stored entries it can parse.
 * saveTapMenuButtonConfig writes one object per button. Callers edit the public arrays between the
 * two calls and must commit or apply the editor themselves.
 */
package com.fennoria.shared_core

import android.content.SharedPreferences
import com.fennoria.domain.EditionType
import com.fennoria.domain.TapMenuShortcutButtonAction
import com.fennoria.main_usecase_api.EditionDetector
import jp.quasatro.util.MyLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class TapMenuButtonConfigRepository(
    private val prefKey: String
) : KoinComponent {
    private val editionDetector by inject<EditionDetector>()

    /**
     * Replaced on every load with a copy of the defaults, so saving needs a load first.
     */
    var functions: Array<TapMenuShortcutButtonAction?> = arrayOfNulls(TAP_MENU_BUTTON_COUNT)

    /**
     * The array itself is fixed; each load clears its slots back to null before reading stored
     * names.
     */
    val twiccaPluginPackageNames: Array<String?> = arrayOfNulls(TAP_MENU_BUTTON_COUNT)  // nullなら未設定状態

    fun loadTapMenuShortcutButtonConfig(pref: SharedPreferences) {

        // デフォルト設定
        val isMastodon = prefKey == "MastodonTapMenuButtonFunctionsJson"
        // Each default array has exactly TAP_MENU_BUTTON_COUNT entries, so every slot gets an
        // action even when nothing is stored.
        val default: Array<TapMenuShortcutButtonAction?> = if (isMastodon) {
            // Mastodon用のデフォルト
            arrayOf(
                TapMenuShortcutButtonAction.REPLY,
                TapMenuShortcutButtonAction.RETWEET,  // Mastodonではブースト
                TapMenuShortcutButtonAction.FAVORITE,  // Mastodonではお気に入り登録
                TapMenuShortcutButtonAction.CONVERSATION,
                TapMenuShortcutButtonAction.OPEN_BROWSER,
                TapMenuShortcutButtonAction.EMOJI_REACTION,
                TapMenuShortcutButtonAction.NONE
            )
        } else when(editionDetector.editionType) {
            EditionType.ついぺんリサーチ ->
                arrayOf(
                    // ついぺんリサーチはリプライボタンを含めない
                    TapMenuShortcutButtonAction.RETWEET,
                    TapMenuShortcutButtonAction.FAVORITE,
                    TapMenuShortcutButtonAction.CONVERSATION,
                    TapMenuShortcutButtonAction.OPEN_BROWSER,
                    TapMenuShortcutButtonAction.OPEN_OFFICIAL_TWITTER_APP,
                    TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS,
                    TapMenuShortcutButtonAction.NONE,
                )
            else -> arrayOf(
                TapMenuShortcutButtonAction.REPLY,
                TapMenuShortcutButtonAction.RETWEET,
                TapMenuShortcutButtonAction.FAVORITE,
                TapMenuShortcutButtonAction.CONVERSATION,
                TapMenuShortcutButtonAction.OPEN_BROWSER,
                TapMenuShortcutButtonAction.OPEN_OFFICIAL_TWITTER_APP,
                TapMenuShortcutButtonAction.SEARCH_AROUND_TWEETS
            )
        }

        functions = default.clone()

        // NOTE: 未設定状態にしておく
        for (i in twiccaPluginPackageNames.indices) {
            twiccaPluginPackageNames[i] = null
        }

        // 設定をロードして上書きする
        val json = pref.getString(prefKey, null)
        if (json != null) {
            try {
                val jsonArray = JSONArray(json)
                for (i in 0 until jsonArray.length()) {
                    // Stored entries past the seventh are ignored; with fewer entries, the
                    // remaining slots keep their defaults.
                    if (i >= TAP_MENU_BUTTON_COUNT) break

                    // JSONの解析＆内容の反映
                    val item = jsonArray.getJSONObject(i)
                    // A missing "func" falls back to NONE's raw value.
                    functions[i] = TapMenuShortcutButtonAction.fromInt(item.optInt("func", TapMenuShortcutButtonAction.NONE.rawValue))
                    // An unset name is saved as null, which JSONObject.put leaves out, so on load
                    // the missing key yields "" and turns back into null here.
                    twiccaPluginPackageNames[i] = item.optString("twicca_plugin_package_name", "")
                        .let {
                            if (it == "") null else it
                        }
                }
            } catch (e: JSONException) {
                // Slots read before the error keep their stored values; the rest keep the
                // defaults.
                MyLog.e(e)
            }
        }
    }

    fun saveTapMenuButtonConfig(editor: SharedPreferences.Editor) {
        try {
            val jsonArray = JSONArray()

            for (index in 0 until TAP_MENU_BUTTON_COUNT) {
                // 各ボタンのアクションと twicca plugin package name
                val item = JSONObject()
                // A null slot makes the non-null assertion throw; after a load every slot holds an
                // action.
                item.put("func", functions[index]!!.rawValue)
                item.put("twicca_plugin_package_name", twiccaPluginPackageNames[index])

                jsonArray.put(item)
            }

            // This only stages the value; nothing is persisted until the caller commits or applies
            // the editor.
            editor.putString(prefKey, jsonArray.toString())
        } catch (e: JSONException) {
            MyLog.e(e)
        }
    }

    companion object {
        const val TAP_MENU_BUTTON_COUNT = 7
    }
}
