/*
 * Builds the settings root list in a fixed order. The tab editor row comes first, then eight rows
 * that open ConfigActivity in a page mode and four thumbnail dialog rows. The mute category
 * follows with one row per mute type, and the backup and advanced pages close the list. addRow
 * creates and appends a titled row with an APP-coloured icon and a click action; addPage narrows
 * it to starting ConfigActivity with a mode through ActivityProvider. The mute rows share one
 * MuteItemsPresenterDelegate, which sets each row's title and goes to the presenter shown on
 * click.
 */
package com.fennoria.config_impl.ui

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.annotation.StringRes
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import com.fennoria.config_impl.ConfigColor
import com.fennoria.config_impl.R
import com.fennoria.config_impl.presenter.MuteItemsPresenterDelegate
import com.fennoria.config_impl.presenter.ShowLinkAreaThumbnailSizeConfigDialogPresenter
import com.fennoria.config_impl.presenter.ShowMultiThumbnailSizeConfigDialogPresenter
import com.fennoria.config_impl.presenter.ShowMuteItemsPresenter
import com.fennoria.config_impl.presenter.ShowSingleThumbnailSizeConfigDialogPresenter
import com.fennoria.config_impl.presenter.ShowThumbnailLayoutConfigDialogPresenter
import com.fennoria.domain.MuteType
import com.fennoria.domain.TPIcons
import com.fennoria.shared_api.ActivityProvider
import g3.IconDrawableSource
import g3.PauseIcon
import g3.RefreshIcon
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The settings root: a row per settings page (each opens the settings screen in its mode), the
 * tab editor, the mute lists and the thumbnail dialogs.
 */
class ConfigRootFragment : ConfigFragmentBase(), KoinComponent {
    private val activityProvider: ActivityProvider by inject()

    /**
     * Extension on the screen being filled: the row is made by this fragment's preferenceManager
     * and appended to the receiver, so rows appear in call order.
     */
    private fun PreferenceScreen.addRow(@StringRes title: Int, icon: IconDrawableSource, onClick: () -> Unit): PreferenceScreen =
        preferenceManager.createPreferenceScreen(context).also { pref ->
            pref.setTitle(title)
            pref.setIcon(icon, ConfigColor.APP)
            // Returning true marks the click as handled.
            pref.setOnPreferenceClickListener { onClick(); true }
            addPreference(pref)
        }

    /**
     * requireContext runs at click time, inside the lambda, not while the list is built.
     */
    private fun PreferenceScreen.addPage(@StringRes title: Int, icon: IconDrawableSource, mode: Int) =
        addRow(title, icon) { startActivity(activityProvider.createConfigActivityIntent(requireContext(), mode)) }

    override fun addPreferenceContents(activity: ComponentActivity, root: PreferenceScreen) {
        // The tab editor is opened by class name, so if that class is renamed or missing, the
        // failure shows only when the row is clicked.
        root.addRow(R.string.menu_page_config, PauseIcon.LIST) {
            // the tab editor, by name: it is another module's screen
            startActivity(Intent().setClassName(activity, "com.fennoria.tab_edit.TabEditActivity"))
        }
        root.addPage(R.string.config_theme, TPIcons.colorSampleIcon, ConfigActivity.MODE_THEME)
        root.addPage(R.string.config_timeline_display_settings_category, RefreshIcon.TEXT_WIDTH, ConfigActivity.MODE_TIMELINE_DISPLAY)
        root.addPage(R.string.config_post_category, PauseIcon.PENCIL, ConfigActivity.MODE_PUBLISH)
        root.addPage(R.string.config_search_category, PauseIcon.SEARCH, ConfigActivity.MODE_SEARCH)
        root.addPage(R.string.config_notification_category, TPIcons.notification.icon, ConfigActivity.MODE_NOTIFICATION)
        root.addPage(R.string.config_image_viewer_settings_category, PauseIcon.PICTURE, ConfigActivity.MODE_IMAGE_VIEWER)
        root.addPage(R.string.config_translation_settings_category, PauseIcon.GLOBE, ConfigActivity.MODE_TRANSLATION)
        root.addPage(R.string.config_menu_icon_color, TPIcons.config.icon, ConfigActivity.MODE_MENU_ICON_COLOR)

        // 画像サムネイル
        root.addRow(R.string.config_photo_thumbnail_layout, TPIcons.previewLayout.icon) {
            // Each dialog's after-logic is empty, since no root row shows anything that depends on
            // the thumbnail settings.
            ShowThumbnailLayoutConfigDialogPresenter(activity).show {}
        }
        root.addRow(R.string.config_one_photo_size, PauseIcon.PICTURE) {
            ShowSingleThumbnailSizeConfigDialogPresenter(activity).show {}
        }
        root.addRow(R.string.config_multi_photo_size, PauseIcon.PICTURE) {
            ShowMultiThumbnailSizeConfigDialogPresenter(activity).show {}
        }
        root.addRow(R.string.config_link_area_thumbnail_size, PauseIcon.LINK) {
            ShowLinkAreaThumbnailSizeConfigDialogPresenter(activity).show {}
        }

        // ミュート: each row's title counts its entries
        val category = PreferenceCategory(activity).apply { setTitle(R.string.config_mute_settings_category) }
        // The category header is appended before the three mute rows, which follow it in root.
        root.addPreference(category)
        val delegate = MuteItemsPresenterDelegate(activity)
        for (muteType in listOf(MuteType.User, MuteType.Word, MuteType.App)) {
            // Used as a value, this when must cover every MuteType, so a new type needs an icon
            // branch here.
            val icon = when (muteType) {
                MuteType.User -> TPIcons.muteUser
                MuteType.Word -> TPIcons.muteWord
                MuteType.App -> TPIcons.muteApp
            }
            preferenceManager.createPreferenceScreen(activity).also { pref ->
                setIcon(pref, icon)
                // The same pref object, together with the shared delegate, goes to
                // ShowMuteItemsPresenter when the row is clicked.
                delegate.setMutePreferenceTitle(muteType, pref)
                pref.setOnPreferenceClickListener {
                    ShowMuteItemsPresenter(muteType, pref, delegate).showMuteItems()
                    true
                }
                root.addPreference(pref)
            }
        }

        // Backup and advanced close the list, since addPage appends to root in call order.
        root.addPage(R.string.config_backup_settings_category, PauseIcon.SAVE, ConfigActivity.MODE_BACKUP)
        root.addPage(R.string.config_advanced_settings_category, PauseIcon.TOOLS, ConfigActivity.MODE_ADVANCED)
    }
}
