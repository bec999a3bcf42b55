/*
 * Keeps, per account, which tab a jump button targets, and persists the whole map as one JSON
 * string under a single preference key.
 */
package com.fennoria.domain

import android.content.SharedPreferences

import java.util.HashMap

import org.json.JSONObject

class BottomToolbarJumpToButton(private val prefKey: String) {
    private val accountIdToJumpToTabIdMap = HashMap<AccountId, TabId>()

    fun getJumpToTabId(accountId: AccountId): TabId? = accountIdToJumpToTabIdMap[accountId]

    fun load(pref: SharedPreferences) {
        // Cleared first so accounts missing from the stored JSON don't keep old tabs; with no
        // stored string the map stays empty.
        accountIdToJumpToTabIdMap.clear()

        pref.getString(prefKey, null)?.let { jsonValue ->
            JSONObject(jsonValue).let { json ->
                json.keys().forEach { key ->
                    val value = json.getLong(key)
                    accountIdToJumpToTabIdMap[AccountId(key.toLong())] = TabId(value)
                }
            }
        }
    }

    fun save(editor: SharedPreferences.Editor) {
        JSONObject().also { json ->
            accountIdToJumpToTabIdMap.forEach { (accountId, tabId) ->
                json.put(accountId.value.toString(), tabId.value)
            }
            // Keys are account ids as decimal strings, e.g. {"12": 3}, which load parses back with
            // toLong.
            editor.putString(prefKey, json.toString())
        }
    }

    fun setJumpToTabId(accountId: AccountId, tabId: TabId) {
        accountIdToJumpToTabIdMap[accountId] = tabId
    }
}
