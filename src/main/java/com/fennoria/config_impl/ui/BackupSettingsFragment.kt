/*
 * Builds the backup settings screen with three rows: export, import and clear. Export and import
 * clicks hand off to use cases built around this fragment, and the document picker's result comes
 * back through one of two launchers held as properties, which passes it to a new use case
 * instance. Clear only shows a confirmation dialog.
 */
package com.fennoria.config_impl.ui

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.fennoria.config_impl.ConfigColor
import com.fennoria.config_impl.R
import com.fennoria.config_impl.presenter.ShowPreferencesClearConfirmDialogPresenter
import com.fennoria.config_impl.usecase.ExportPreferencesUseCase
import com.fennoria.config_impl.usecase.ImportPreferencesUseCase
import g3.PauseIcon

class BackupSettingsFragment : ConfigFragmentBase() {

    /**
     * Registered as a property initializer, so registration happens at construction, before the
     * fragment starts, as activity result launchers require. On RESULT_OK the URI is forwarded
     * even if the intent carried none, so the export use case can receive null.
     */
    internal val createDocumentLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val uri = result.data?.data
                ExportPreferencesUseCase(this).onActivityResult(uri)
            }
        }

    /**
     * Unlike the export launcher, a missing URI here is dropped and no import runs. Any result
     * code other than RESULT_OK, such as a cancelled picker, also does nothing.
     */
    internal val openDocumentLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.data?.let { uri ->
                    ImportPreferencesUseCase(this).importFrom(uri)
                }
            }
        }

    /**
     * The three blocks add rows in display order: export, import, then clear. Each click listener
     * returns true to mark the click as handled.
     */
    override fun addPreferenceContents(activity: ComponentActivity, root: PreferenceScreen) {
        run {
            val pref = preferenceManager.createPreferenceScreen(activity)
            pref.setTitle(R.string.config_prefs_export)
            pref.setSummary(R.string.config_prefs_export_summary)
            setIcon(pref, PauseIcon.EXPORT, ConfigColor.DANGER)
            pref.setOnPreferenceClickListener {
                ExportPreferencesUseCase(this).export()
                true
            }
            root.addPreference(pref)
        }
        run {
            val pref = preferenceManager.createPreferenceScreen(activity)
            pref.setTitle(R.string.config_prefs_import)
            pref.setSummary(R.string.config_prefs_import_summary)
            setIcon(pref, PauseIcon.DOWNLOAD, ConfigColor.DANGER)
            pref.setOnPreferenceClickListener {
                ImportPreferencesUseCase(this).import()
                true
            }
            root.addPreference(pref)
        }
        run {
            val pref = preferenceManager.createPreferenceScreen(activity)
            pref.setTitle(R.string.config_prefs_clear)
            setIcon(pref, PauseIcon.TRASH, ConfigColor.DANGER)
            pref.setOnPreferenceClickListener {
                ShowPreferencesClearConfirmDialogPresenter().show(activity)
                true
            }
            root.addPreference(pref)
        }
    }
}
