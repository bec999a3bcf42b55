package com.fennoria.config_impl.usecase

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * Drops every user setting (the default shared preferences); the caller restarts the app.
 */
object ClearPreferencesUseCase {
    fun clearPreferences(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit()
}
