/*
 * Shows a "Mute Target" menu for one status: one item for its author, one for its posting app, and
 * one per hashtag. Each item hands off to a confirmation step instead of muting directly.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import com.fennoria.domain.ScreenName
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.usecase.MuteAppUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.MuteHashtagUseCase
import twitter4j.Status

class ShowMuteMenuPresenter(val f: TimelineFragment) {
    fun showMuteMenu(status: Status) {
        val activity = f.activity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle("Mute Target")

        // ユーザーミュート
        val name = ScreenName(status.user?.screenName ?: "")
        val menuUserMuteText = "user:@$name"
        builder.addMenu(menuUserMuteText, TPIcons.muteUser) {
            //ミュートダイアログ表示
            MuteUserPresenter(f).confirmUserMute(name)
        }

        // アプリミュート
        val appName = Twitter4JUtil.getSourceName(status.source)
        val menuAppMuteText = "app:$appName"
        builder.addMenu(menuAppMuteText, TPIcons.muteApp) {
            //ミュートダイアログ表示
            MuteAppUseCase(f).confirmAppMute(appName)
        }

        // ハッシュタグミュート
        for (entity in status.hashtagEntities) {
            builder.addMenu("#" + entity.text, TPIcons.muteHashtag) {
                //ミュートダイアログ表示
                MuteHashtagUseCase(f).confirmHashtagMute("#" + entity.text)
            }
        }
        builder.create().show()
    }
}
