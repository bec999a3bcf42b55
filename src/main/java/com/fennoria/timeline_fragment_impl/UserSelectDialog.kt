/*
 * Shows a dialog of users, one menu row each with a profile icon, a "name @screenName" label and a
 * per-user color, and passes the tapped user to a callback. show adds the rows through
 * addUserMenuItem, then creates and shows the dialog and keeps it in mCurrentDialog so a row's
 * click handler can close it.
 */
package com.fennoria.timeline_fragment_impl

import android.content.Context
import com.fennoria.domain.LabelColor
import com.fennoria.domain.ProfileImage
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.TPConfig
import twitter4j.User

class UserSelectDialog {
    private var mCurrentDialog: IconAlertDialog? = null

    // ポップアップメニュー選択
    fun show(context: Context?, users: ArrayList<User>, onSelectedAction: (User) -> Unit) {
        if (context == null) return

        val dialogBuilder = createIconAlertDialogBuilderFromIconProvider(context)

        users.forEach { user ->
            addUserMenuItem(dialogBuilder, user, onSelectedAction)
        }

        val dialog = dialogBuilder.create()
        dialog.show()
        mCurrentDialog = dialog
    }

    private fun addUserMenuItem(dialogBuilder: IconAlertDialogBuilder, user: User, onSelectedAction: (User) -> Unit) {
        val label = "${user.name} @${user.screenName}"
        var profileImageUrl = ProfileImage.getUrlByQualitySetting(user)
        // A user with no profile image URL gets no row, so the dialog can list fewer rows than
        // users.
        if (profileImageUrl == null) {
            return
        }
        val isRounded = TPConfig.useRoundedThumbnail.value
        dialogBuilder.addMenuWithLeftIcon(
            label,
            profileImageUrl,
            isRounded,
            LabelColor.getUserColor(user.id)
        ) {
            onSelectedAction(user)
            // mCurrentDialog is read at tap time, so this closes the dialog most recently shown by
            // this instance.
            mCurrentDialog?.dismiss()
        }
    }
}
