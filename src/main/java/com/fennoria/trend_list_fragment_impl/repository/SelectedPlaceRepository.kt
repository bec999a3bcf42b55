/*
 * Keeps the user's chosen trend location in shared preferences under three keys and reads it back.
 * When nothing was saved, load returns null for the name and country code and -1 for the woeid.
 */
package com.fennoria.trend_list_fragment_impl.repository

import com.fennoria.common.util.PrefUtil
import com.fennoria.trend_list_fragment_impl.domain.UserSelectedPlace

import twitter4j.Location

internal class SelectedPlaceRepository {
    fun load(): UserSelectedPlace {
        val prefs = PrefUtil.sharedPreferences
        return UserSelectedPlace(
            name = prefs.getString("SelectedLocationName", null),
            woeid = prefs.getInt("SelectedLocationWoeid", -1),
            countryCode = prefs.getString("SelectedLocationCountryCode", null)
        )
    }

    fun save(place: Location) {
        val prefs = PrefUtil.sharedPreferences
        with(prefs.edit()) {
            putString("SelectedLocationName", place.name)
            putInt("SelectedLocationWoeid", place.woeid)
            // Removing the key when the code is null keeps a previous place's code from being
            // loaded with the new place.
            if (place.countryCode != null) {
                putString("SelectedLocationCountryCode", place.countryCode)
            } else {
                remove("SelectedLocationCountryCode")
            }
            apply()
        }
    }
}
