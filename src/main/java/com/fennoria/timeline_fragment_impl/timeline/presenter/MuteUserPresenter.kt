/*
 * Toggles whether a user is muted, after a confirmation dialog. confirmUserMute checks the current
 * mute list and wires the OK button to either doCancelUserMute or doUserMute. Each of those
 * changes MuteConfig, saves TPConfig, rebuilds every tab through the activity and then sends a
 * mute-status event for the user.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import com.fennoria.domain.MuteConfig
import com.fennoria.domain.MuteType
import com.fennoria.domain.ScreenName
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.util.FragmentUtil
import jp.quasatro.ui.MyAlertDialog
import kotlinx.coroutines.launch

class MuteUserPresenter(private val f: PagerFragmentImpl) {

    fun confirmUserMute(screenName: ScreenName) {
        val builder: MyAlertDialog.Builder
        builder = MyAlertDialog.Builder(f.activity)
        val ok: Int
        val listener: DialogInterface.OnClickListener?
        if (MuteConfig.any(MuteType.User, "@$screenName")) {
            builder.setMessage(R.string.cancel_mute_user_confirm_message)
            ok = R.string.common_ok
            listener = DialogInterface.OnClickListener { _, _ -> doCancelUserMute(screenName) }
        } else {
            builder.setMessage(R.string.mute_user_confirm_message)
            ok = R.string.common_ok
            listener = DialogInterface.OnClickListener { _, _ -> doUserMute(screenName) }
        }
        builder.setPositiveButton(ok, listener)
        builder.setNegativeButton(R.string.common_cancel)
        builder.setTitle("@$screenName")

        // The dialog shows the icon of the target user, not the icon of the tab's account.
        FragmentUtil.createDialogAndShowDialogWithUserIcon(
            builder,
            screenName.withTwitterInstance,
            f
        )
    }

    private fun doCancelUserMute(name: ScreenName) {
        MuteConfig.removeUser(name.screenName)
        // the posts found muted so far are checked again against the new mute list
        f.sharedUtilProvider.clearMuteStatusIdCache()
        TPConfig(f.logger).save()
        // Requires the fragment to be attached to its activity; the !! throws otherwise.
        val tp = f.fennoRiaActivity!!
        tp.updateAllTabs() // 全タブ更新
        // On the screen's scope: updateAllTabs has just made this page again, its view is gone.
        tp.lifecycleScope.launch {
            // The event is sent only after the mute list has been changed and saved, so receivers
            // see the new state.
            f.eventBus.sendUserMuteStatusChanged(name)
        }
    }

    private fun doUserMute(name: ScreenName) {
        MuteConfig.append(MuteType.User, "@$name")
        TPConfig(f.logger).save()
        val tp = f.fennoRiaActivity!!
        tp.updateAllTabs() // 全タブ更新
        tp.lifecycleScope.launch {
            f.eventBus.sendUserMuteStatusChanged(name)
        }
    }
}
