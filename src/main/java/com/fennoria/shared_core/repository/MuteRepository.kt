/*
 * Moves the mute lists between the preferences and the static fields of MuteConfig through one
 * shared instance. load reads the words, users and apps lists. save only stages them as JSON array
 * text on an editor. saveAndReload commits that editor before reading the lists back, so
 * MuteConfig ends up holding what was stored.
 */
package com.fennoria.shared_core.repository

import android.content.SharedPreferences
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.MuteConfig
import org.json.JSONArray

/**
 * Keeps MuteConfig in the preferences: one JSON array of strings per kind (words, users, apps).
 */
class MuteRepository private constructor() {

    fun load(pref: SharedPreferences) {
        MuteConfig.words = PrefUtil.getStringList(pref, Pref.KEY_MUTE_WORDS)
        MuteConfig.users = PrefUtil.getStringList(pref, Pref.KEY_MUTE_USERS)
        // Rebuilt from the freshly read users so the set matches the list; duplicate names
        // collapse into one entry.
        MuteConfig.usersSet = MuteConfig.users.toHashSet()
        MuteConfig.apps = PrefUtil.getStringList(pref, Pref.KEY_MUTE_APPS)
    }

    /**
     * Stages the lists; the caller applies the editor.
     */
    fun save(editor: SharedPreferences.Editor) {
        editor.putString(Pref.KEY_MUTE_WORDS, JSONArray(MuteConfig.words).toString())
        editor.putString(Pref.KEY_MUTE_USERS, JSONArray(MuteConfig.users).toString())
        editor.putString(Pref.KEY_MUTE_APPS, JSONArray(MuteConfig.apps).toString())
    }

    fun saveAndReload() {
        val pref = PrefUtil.sharedPreferences
        val editor = pref.edit()
        save(editor)
        editor.commit()
        load(pref)
    }

    companion object {
        private val instance = MuteRepository()

        fun getInstance(): MuteRepository = instance
    }
}
