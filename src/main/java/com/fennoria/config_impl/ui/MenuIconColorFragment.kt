/*
 * Builds a page with one row per menu function, each row showing its icon and opening a color
 * chooser when tapped. The chooser offers a default entry and one entry per label color box, in
 * the order LabelColor returns them. Choosing an entry writes to shared preferences under that
 * row's key and tints the row's icon at once. The default entry removes the key instead of writing
 * a color. When the page is built, each row is tinted with the color carried by its IconWithColor,
 * not with a value read from preferences.
 */
package com.fennoria.config_impl.ui

import androidx.activity.ComponentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.fennoria.common.util.PrefUtil
import com.fennoria.config_impl.R
import com.fennoria.domain.FuncColor
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.LabelColor
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider

class MenuIconColorFragment : ConfigFragmentBase() {
    /**
     * The icon from iconWithColor is kept as defaultIcon, so later color changes retint the same
     * icon.
     */
    private fun createMenuIconConfigPreferenceScreen(
        name: Int,
        iconWithColor: IconWithColor,
        key: String,
        defaultColor: TPColor,
    ): Preference {
        val activity = requireActivity()
        val defaultIcon = iconWithColor.icon
        val preference = preferenceManager.createPreferenceScreen(activity).apply {
            setTitle(name)
            setIcon(defaultIcon, iconWithColor.color)
            setOnPreferenceClickListener {
                showMenuIconColorSettingDialog(name, key, defaultColor, defaultIcon, this)
                true
            }
        }
        return preference
    }

    /**
     * A null color removes the key; any other color stores its int value, except LABEL_COLOR_NONE,
     * which stores its value plus one, so a value v is written as v + 1.
     */
    private fun saveColor(key: String, color: TPColor?) {
        val editor = PrefUtil.getSharedPreferences().edit()
        if (color == null) {
            // null -> デフォルト色を使う
            editor.remove(key)
        } else {
            // 保存する色
            var value = color.value
            if (color == LabelColor.LABEL_COLOR_NONE) {
                value++ // 区別するため1足す
            }
            editor.putInt(key, value)
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply()
    }

    private fun showMenuIconColorSettingDialog(
        title: Int,
        key: String,
        defaultColor: TPColor,
        defaultIcon: g3.IconDrawableSource,
        preference: PreferenceScreen,
    ) {
        // Returns without showing anything if the fragment is detached.
        val activity = activity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle(getString(title))

        // 初期カラー
        run {
            // This entry's icon is tinted with the row's default color, the same tint the row gets
            // after choosing it.
            builder.addMenu(R.string.default_color, TPIcons.reset.icon, defaultColor) {
                // 初期カラー
                saveColor(key, null)
                preference.setIcon(defaultIcon, defaultColor)
            }
        }

        // ラベルカラー
        for (colorBox in LabelColor.getAllOrderedColorBoxes()) {
            // Each label entry both shows and saves the box's defaultColor.
            val name = getString(colorBox.defaultBoxNameId)
            builder.addMenu(name, TPIcons.colorSampleIcon, colorBox.defaultColor) {
                // colorBox.defaultColor を保存する
                saveColor(key, colorBox.defaultColor)
                preference.setIcon(defaultIcon, colorBox.defaultColor)
            }
        }
        builder.create().show()
    }

    /**
     * Adds six rows in a fixed order, each with its own preference key and default color from
     * FuncColor.
     */
    override fun addPreferenceContents(activity: ComponentActivity, root: PreferenceScreen) {
        // アイコン
        root.addPreference(
            createMenuIconConfigPreferenceScreen(
                R.string.config_menu_icon_color_twact,
                TPIcons.reply,
                "FuncColorTwact",
                FuncColor.DEFAULT_TWITTER_ACTION
            )
        )
        root.addPreference(
            createMenuIconConfigPreferenceScreen(
                R.string.config_menu_icon_color_twact_delete,
                TPIcons.delete,
                "FuncColorTwactDelete",
                FuncColor.DEFAULT_TWITTER_ACTION_DELETE
            )
        )
        root.addPreference(
            createMenuIconConfigPreferenceScreen(
                R.string.config_menu_icon_color_view,
                TPIcons.picture,
                "FuncColorView",
                FuncColor.DEFAULT_VIEW
            )
        )
        root.addPreference(
            createMenuIconConfigPreferenceScreen(
                R.string.config_menu_icon_color_share,
                TPIcons.shareWithBrowser,
                "FuncColorShare",
                FuncColor.DEFAULT_SHARE
            )
        )
        root.addPreference(
            createMenuIconConfigPreferenceScreen(
                R.string.config_menu_icon_color_config,
                TPIcons.config,
                "FuncColorConfig",
                FuncColor.DEFAULT_CONFIG
            )
        )
        root.addPreference(
            createMenuIconConfigPreferenceScreen(
                R.string.config_menu_icon_color_streaming,
                TPIcons.notification,
                "FuncColorStreaming",
                FuncColor.DEFAULT_STREAMING
            )
        )
    }
}
