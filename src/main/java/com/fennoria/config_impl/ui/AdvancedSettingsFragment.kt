package com.fennoria.config_impl.ui

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.PreferenceScreen
import com.fennoria.config_impl.ConfigColor
import com.fennoria.config_impl.R
import com.fennoria.config_impl.usecase.FontSelectUseCase
import g3.RefreshIcon

/**
 * Advanced settings: the custom font of the timelines (select a font file, or clear it).
 */
class AdvancedSettingsFragment : ConfigFragmentBase() {
    /**
     * Registered before the fragment is created, as the Activity Result API requires.
     */
    private val fontFilePickerLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            FontSelectUseCase(this).onFilePicked(uri)
        }

    override fun addPreferenceContents(activity: ComponentActivity, root: PreferenceScreen) {
        preferenceManager.createPreferenceScreen(activity).apply {
            setTitle(R.string.config_change_font)
            setIcon(RefreshIcon.TEXT_WIDTH, ConfigColor.APP)
            setOnPreferenceClickListener {
                FontSelectUseCase(this@AdvancedSettingsFragment).showFontSelectDialog(fontFilePickerLauncher)
                true
            }
            root.addPreference(this)
        }
    }
}
