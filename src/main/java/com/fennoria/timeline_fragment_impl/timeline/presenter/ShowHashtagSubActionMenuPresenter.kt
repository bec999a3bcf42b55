/*
 * Builds and shows an icon alert dialog of actions for one hashtag: open a search for it, start a
 * tweet containing it, remember it in the recent hashtags, or mute it. Each action hands off to
 * its own presenter or use case and then calls safeCloseCurrentDialog on the fragment. The tweet
 * action is left out when the main activity view model reports search edition.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.widget.Toast
import com.fennoria.domain.RecentHashtags
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.usecase.ComposeTweetUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.MuteHashtagUseCase

class ShowHashtagSubActionMenuPresenter(private val f: PagerFragmentImpl) {

    /**
     * Read once when the presenter is built, so each menu this instance shows uses the value from
     * that moment.
     */
    private val isSearchEdition = f.mainActivityViewModel.isSearchEdition

    fun showHashtagMenu(hashtag: String) {
        // If the fragment has no activity, the method returns and no dialog is shown.
        val activity = f.activity ?: return

        val alertDialogBuilder = activity.createIconAlertDialogBuilderFromIconProvider()
        alertDialogBuilder.setTitle("#$hashtag")

        alertDialogBuilder.addMenu(R.string.hashtag_menu_search, TPIcons.search) {
            // 選択したハッシュタグの検索画面を開く
            ShowHashtagSearchActivityPresenter(f).showHashtagSearchActivity(hashtag)

            f.safeCloseCurrentDialog()
        }
        if (!isSearchEdition) {
            // 選択したハッシュタグでツイートさせておくボタン
            alertDialogBuilder.addMenu(R.string.hashtag_menu_tweet, TPIcons.tweetByHashtag) {
                // The text begins with a space, so the tag "abc" gives " #abc".
                ComposeTweetUseCase(f).composeTweet(" #$hashtag")

                f.safeCloseCurrentDialog()
            }
        }

        // Only the bare tag goes to RecentHashtags, without the '#'.
        alertDialogBuilder.addMenu(R.string.hashtag_menu_remember, TPIcons.pin) {
            // 保持する（タブ化なしで保持するのみ）
            RecentHashtags.add(hashtag)
            Toast.makeText(activity, R.string.hashtag_remembered, Toast.LENGTH_SHORT).show()

            f.safeCloseCurrentDialog()
        }

        alertDialogBuilder.addMenu(R.string.hashtag_menu_mute, TPIcons.mute) {
            // ハッシュタグミュート
            MuteHashtagUseCase(f).confirmHashtagMute("#$hashtag")

            f.safeCloseCurrentDialog()
        }

        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }
}
