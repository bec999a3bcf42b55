/*
 * Builds the notification settings page in code, as this fragment's addPreferenceContents
 * override. It adds four categories to the root screen and fills them with switches and one list.
 * Each of those is keyed by a Pref constant, so androidx preference saves the user's choice in
 * shared preferences under that key. The light colour row is not a stored preference. Its click
 * opens a dialog that writes or removes KEY_NOTIFICATION_LED_COLOR itself, and the row then
 * repaints its icon from what NotificationRepository reports.
 */
package com.fennoria.config_impl.ui

import androidx.activity.ComponentActivity
import androidx.annotation.StringRes
import androidx.core.content.edit
import androidx.preference.ListPreference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import com.fennoria.common.Pref
import com.fennoria.common.util.PrefUtil
import com.fennoria.config_impl.ConfigColor
import com.fennoria.config_impl.R
import com.fennoria.domain.LabelColor
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.repository.NotificationRepository
import g3.IconDrawableSource
import g3.PauseIcon
import g3.RefreshIcon

/**
 * Notification settings: the values NotificationConfig and NotificationRepository read (the
 * interval notification job, the new-tweet and DM notifications, the light and vibration).
 */
class NotificationSettingsFragment : ConfigFragmentBase() {
    /**
     * Creates the category, attaches it to the receiver screen and returns it. Attaching it first
     * lets callers add rows to it straight away.
     */
    private fun PreferenceScreen.addCategory(@StringRes title: Int) =
        PreferenceCategory(context).apply { setTitle(title) }.also { addPreference(it) }

    /**
     * Returns the new switch, so a caller can chain a summary onto it, as the interval switch
     * does.
     */
    private fun PreferenceGroup.addSwitch(key: String, @StringRes title: Int, icon: IconDrawableSource, default: Boolean) =
        SwitchPreference(context).apply {
            this.key = key
            setTitle(title)
            setIcon(icon, ConfigColor.APP)
            // A default value only takes effect while the key has no stored value.
            setDefaultValue(default)
        }.also { addPreference(it) }

    override fun addPreferenceContents(activity: ComponentActivity, root: PreferenceScreen) {
        // 定期通知 (booked at the next start)
        val autoUpdates = root.addCategory(R.string.config_notification_category_auto_updates)
        autoUpdates.addSwitch(Pref.KEY_USE_INTERVAL_NOTIFICATION, R.string.config_use_interval_notification, PauseIcon.CLOCK, false)
            .setSummary(R.string.config_use_interval_notification_summary)
        autoUpdates.addPreference(ListPreference(activity).apply {
            key = Pref.KEY_NOTIFICATION_INTERVAL_MINUTES
            setTitle(R.string.config_notification_interval)
            // ListPreference fills "%s" with the label of the chosen entry, so the summary shows
            // the current interval.
            summary = "%s"
            // minutes, as text; paired by index with the array's labels
            entries = activity.resources.getStringArray(R.array.config_notification_interval_entries)
            // ListPreference saves the chosen entry value as a String. Picking the second label,
            // for example, stores "10" under KEY_NOTIFICATION_INTERVAL_MINUTES.
            entryValues = arrayOf("5", "10", "15", "30", "60")
            setDefaultValue(Pref.NOTIFICATION_INTERVAL_MINUTES_DEFAULT)
            setIcon(PauseIcon.HOURGLASS, ConfigColor.APP)
        })

        // Each of these two categories holds a single switch, with its default taken from Pref.
        root.addCategory(R.string.config_notification_category_new_tweet).addSwitch(
            Pref.KEY_SHOW_NEW_TWEET_NOTIFICATION, R.string.config_show_new_tweet_notification, PauseIcon.PENCIL,
            Pref.SHOW_NEW_TWEET_NOTIFICATION_DEFAULT
        )
        root.addCategory(R.string.config_notification_category_message).addSwitch(
            Pref.KEY_SHOW_DM_NOTIFICATION, R.string.config_show_dm_notification, PauseIcon.MAIL, Pref.SHOW_DM_NOTIFICATION_DEFAULT
        )

        // 詳細 (new notification channels take them)
        val details = root.addCategory(R.string.config_notification_category_details)
        // Vibration and light default to true here, set as literals rather than as Pref constants.
        details.addSwitch(Pref.KEY_NOTIFICATION_VIBRATION, R.string.config_notification_vibration, PauseIcon.SOUND, true)
        details.addSwitch(Pref.KEY_NOTIFICATION_LED, R.string.config_notification_led, RefreshIcon.BELL, true)
        // A nested screen is used as a plain clickable row. The listener returns true, so the
        // click counts as handled and no subscreen opens.
        preferenceManager.createPreferenceScreen(activity).apply {
            setTitle(R.string.config_notification_led_color)
            // The icon shows the colour currently kept, before the row is added.
            setLedColorIcon()
            setOnPreferenceClickListener { showLedColorDialog(this); true }
            details.addPreference(this)
        }
    }

    /**
     * When the repository returns the transparent colour instance (compared by identity with ===),
     * the sample is drawn in the app colour instead, so the icon stays visible.
     */
    private fun PreferenceScreen.setLedColorIcon() {
        val color = NotificationRepository().notificationLEDColor
        setIcon(TPIcons.colorSampleIcon, if (color === TPColor.COLOR_TRANSPARENT) ConfigColor.APP else color)
    }

    /**
     * The device's default light (no colour kept), or a label colour box.
     */
    private fun showLedColorDialog(preference: PreferenceScreen) {
        // Does nothing once the fragment is no longer attached to an activity.
        val activity = activity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle(getString(R.string.config_notification_led_color))
        // "Default" removes the key rather than writing a value, so no colour is kept at all.
        builder.addMenu(R.string.default_color, TPIcons.reset.icon, ConfigColor.APP) {
            PrefUtil.sharedPreferences.edit { remove(Pref.KEY_NOTIFICATION_LED_COLOR) }
            preference.setLedColorIcon()
        }
        // One row for each label colour box, in the order LabelColor gives them, each tinted with
        // its box colour.
        for (colorBox in LabelColor.getAllOrderedColorBoxes()) {
            builder.addMenu(getString(colorBox.defaultBoxNameId), TPIcons.colorSampleIcon, colorBox.defaultColor) {
                // Stores the colour's Int value. The icon refresh below runs after the write.
                PrefUtil.sharedPreferences.edit { putInt(Pref.KEY_NOTIFICATION_LED_COLOR, colorBox.defaultColor.value) }
                preference.setLedColorIcon()
            }
        }
        builder.create().show()
    }
}
