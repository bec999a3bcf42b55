/*
 * Adds a color-label menu item to an icon dialog for one user. The item's icon is tinted with the
 * user's label color, falling back to the default color, and its left label shows the user's
 * color. Tapping it opens the label settings dialog through the provider, but only when an
 * activity was given.
 */
package com.fennoria.timeline_fragment_impl.util

import android.app.Activity
import com.fennoria.domain.LabelColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.main_usecase_api.MainUseCaseProvider
import com.fennoria.timeline_fragment_impl.R
import twitter4j.User

internal fun IconAlertDialogBuilder.addColorLabelItem(
    activity: Activity?,
    provider: MainUseCaseProvider?,
    user: User
) {
    val userColor = LabelColor.getUserColor(user.id)
    val setColorItem =
        addMenu(
            R.string.menu_set_color_label_dots,
            TPIcons.setColorLabel.withColor(userColor.or(LabelColor.LABEL_COLOR_DEFAULT))
        ) {
            if (activity == null) return@addMenu
            provider?.showColorLabelSettingDialog(activity, user)
        }
    setColorItem.setLeftLabelColor(userColor)
}
