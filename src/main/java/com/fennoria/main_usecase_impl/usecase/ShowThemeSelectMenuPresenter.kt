/*
 * Shows a theme picker whose rows depend on the current configuration. In dark mode it lists the
 * dark theme values and writes the "DarkTheme" preference; otherwise it lists the main theme
 * values and writes "Theme". Each value is loaded into its own ThemeImpl so its row can be tinted
 * with that theme's action bar color. Picking a row commits the value and restarts the activity so
 * the theme takes effect.
 */
package com.fennoria.main_usecase_impl.usecase

import android.annotation.SuppressLint

import com.fennoria.common.util.PrefUtil
import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.ThemeId
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.main_usecase_impl.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.theme.ThemeConfig
import com.fennoria.shared_core.theme.ThemeImpl
import com.fennoria.shared_core.theme.ThemeProperty
import com.fennoria.shared_core.theme.load
import com.fennoria.shared_core.util.SharedUtil

import g3.IconDrawableSource
import g3.PauseIcon

import jp.quasatro.util.TkUtil

object ShowThemeSelectMenuPresenter {

    @SuppressLint("ApplySharedPref")
    fun showThemeSelectMenu(tp: FennoRiaInterface) {
        val logger = tp.logger
        val alertDialogBuilder = tp.createIconAlertDialogBuilderFromIconProvider()

        // title
        alertDialogBuilder.setTitle(R.string.theme)

        // Destructures into the preference key to write, the candidate values to list, and the
        // stored value used to mark the current row.
        val (prefKey, prefValues, currentPrefEntry) = if (TkUtil.isDarkModeConfiguration(tp)) {
            Triple("DarkTheme", ThemeConfig.PREF_DARK_THEME_VALUES, TPConfig(logger).getDarkThemeValue())
        } else {
            Triple("Theme", ThemeConfig.PREF_MAIN_THEME_VALUES, TPConfig(logger).getMainThemeValue())
        }

        for (themeValue in prefValues) {
            // The "same as main theme" value takes its label from a string resource instead of
            // ThemeProperty.
            val themeName = if (themeValue == ThemeConfig.DARK_THEME_VALUE_SAME_AS_MAIN_THEME) {
                tp.getString(R.string.dark_theme_same_as_light_theme)
            } else {
                ThemeProperty.get(ThemeId.fromThemeValue(themeValue)).title
            }

            // 表示＋追加
            var title = themeName
            var iconSource: IconDrawableSource = PauseIcon.STOP
            // The stored value gets a check icon and a " [CURRENT]" suffix, so a theme titled Blue
            // shows as "Blue [CURRENT]". Every other row shows the stop icon.
            if (themeValue == currentPrefEntry) {
                title += " [CURRENT]"
                iconSource = TPIcons.checkIcon
            }
            // Loaded only to read this theme's action bar color for the row tint and the left
            // label.
            val themeForActionBar = ThemeImpl()
            themeForActionBar.setIdByThemeValue(themeValue)
            themeForActionBar.load()
            alertDialogBuilder.addMenu(
                title,
                iconSource,
                themeForActionBar.actionBarColor,
            ) {
                logger.dd("selected: $title")
                // Choosing the already-current row still rewrites the preference and restarts.
                val sp = PrefUtil.getSharedPreferences()
                val editor = sp.edit()
                editor.putString(prefKey, themeValue.rawValue)
                editor.commit() // 変更内容が読み出しされるよう commit() する（次のリスタートで有効化される）

                // リスタート
                SharedUtil.doRestartFennoRiaActivity(tp)
            }
                .setLeftLabelColor(themeForActionBar.actionBarColor.or(TPColor(themeForActionBar.actionBarColor.value + 1)))
        }

        // 表示
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

}
