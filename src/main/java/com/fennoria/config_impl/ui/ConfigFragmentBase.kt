/*
 * Base for settings fragments: it creates an empty preference screen, lets the subclass fill it
 * through addPreferenceContents, then installs it. It also offers icon helpers that build a
 * colored drawable from an icon source and a color.
 */
package com.fennoria.config_impl.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor
import com.fennoria.icon_api.toDrawable
import g3.IconDrawableSource

abstract class ConfigFragmentBase : PreferenceFragmentCompat() {
    abstract fun addPreferenceContents(activity: ComponentActivity, root: PreferenceScreen)

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // With no activity attached, the method returns before addPreferenceContents runs, so no
        // screen is installed.
        val activity = activity ?: return
        val root = preferenceManager.createPreferenceScreen(activity)
        addPreferenceContents(activity, root)
        preferenceScreen = root
    }

    fun setIcon(pref: Preference, iconWithColor: IconWithColor) {
        // A detached fragment leaves the preference's icon unchanged.
        val activity = activity ?: return
        pref.icon = iconWithColor.toDrawable(activity)
    }

    fun setIcon(pref: Preference, iconType: IconDrawableSource, iconColor: TPColor) {
        setIcon(pref, IconWithColor(iconType, iconColor))
    }
}
