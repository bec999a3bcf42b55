/*
 * Builds the mute preference title from a localized label plus the current number of entries in
 * the matching MuteConfig list.
 */
package com.fennoria.config_impl.presenter

import androidx.activity.ComponentActivity
import androidx.preference.PreferenceScreen

import com.fennoria.config_impl.R
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.MuteType

class MuteItemsPresenterDelegate(val activity: ComponentActivity) {

    fun setMutePreferenceTitle(muteType: MuteType, pref: PreferenceScreen) {
        // The count goes in brackets after the label, so a word list with three entries gives the
        // words label followed by [3].
        val title = when (muteType) {
            MuteType.User -> activity.getString(R.string.config_mute_users) + "[" + MuteConfig.users.size + "]"
            MuteType.Word -> activity.getString(R.string.config_mute_words) + "[" + MuteConfig.words.size + "]"
            MuteType.App -> activity.getString(R.string.config_mute_clients) + "[" + MuteConfig.apps.size + "]"
        }
        pref.title = title
    }

}
