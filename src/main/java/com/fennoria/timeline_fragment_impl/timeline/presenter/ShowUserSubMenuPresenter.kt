/*
 * Builds and shows an action menu for one user, identified by a ScreenNameUser, on top of the
 * hosting pager fragment. Entries depend on three things: whether the full user object is present,
 * whether the tab account already follows that user, and whether the app is the search edition.
 * The menu follows the order of the addMenu calls, so follow comes first and unfollow, mute and
 * block come last. Each entry builds a presenter or use case from the fragment when it is picked,
 * and most entries then call safeCloseCurrentDialog.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import com.fennoria.core.AppCache
import com.fennoria.core.presenter.OpenOfficialAppPresenter
import com.fennoria.domain.DeckType
import com.fennoria.domain.ScreenNameUser
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.R
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.usecase.ComposeMessageUseCase
import com.fennoria.timeline_fragment_impl.timeline.usecase.ComposeTweetUseCase

class ShowUserSubMenuPresenter(val f: PagerFragmentImpl) {
    /**
     * Read once when the presenter is built, so every menu from this instance uses the same value.
     * When true, it hides the message, reply, image timeline, favorites, lists and quoted tweets
     * entries.
     */
    private val isSearchEdition: Boolean = f.mainActivityViewModel.isSearchEdition()
    fun showUserSubMenu(snu: ScreenNameUser) {
        // If the fragment is no longer attached to an activity, no dialog is built and the call
        // returns without doing anything.
        val activity = f.activity ?: return
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle("@" + snu.screenName)
        // The same repository answers both isFollowing checks below, so with a non-null user
        // exactly one of follow or unfollow appears. With a null user, neither appears.
        val followFollowerIdsRepository =
            AppCache.getFollowFollowerIdsRepository(f.tabAccountId)
        // [未フォロー]メニュー
        snu.user?.let { user ->
            if (!followFollowerIdsRepository.isFollowing(user.id)) {
                builder.addMenu(R.string.follow_confirm_title, TPIcons.follow) {
                    FollowUnfollowPresenter(f).showFollowOrUnfollowConfirmDialog(true, snu.screenName)
                    f.safeCloseCurrentDialog()
                }
            }
        }

        // メッセージ送信可の場合
        if (!isSearchEdition) {
            // [メッセージを送る]メニュー
            builder.addMenu(R.string.menu_user_send_message, TPIcons.dm) {
                ComposeMessageUseCase(f).sendMessage(snu.screenName, snu.userId)
                f.safeCloseCurrentDialog()
            }
            // [返信を送る]メニュー
            builder.addMenu(R.string.menu_user_reply_to, TPIcons.reply) {
                ComposeTweetUseCase(f).replyTweet(snu.screenName, f.tweetReplyLauncher)
                f.safeCloseCurrentDialog()
            }
        }

        // [ユーザのつぶやきを表示]メニュー
        builder.addMenu(R.string.menu_user_show_timeline, TPIcons.profile) {
            ShowUserTimelinePresenter(f).showUserTimeline(snu)
            f.safeCloseCurrentDialog()
        }

        // メッセージ送信可(≒プレミアム版)の場合
        if (!isSearchEdition) {
            // [画像つぶやきを表示]メニュー
            builder.addMenu(R.string.menu_show_image_timeline, TPIcons.picture) {
                ShowUserTimelinePresenter(f).showUserTimelineMediaOnly(snu)
                f.safeCloseCurrentDialog()
            }

            // [ユーザのお気に入りを表示]メニュー
            builder.addMenu(
                FavLikeSelector.favOrLike(R.string.menu_user_show_favorite_favorite),
                FavLikeSelector.viewLikeIcon
            ) {
                ShowUserTimelinePresenter(f).showUserFavorites(snu)
                f.safeCloseCurrentDialog()
            }

            // [ユーザのリストを表示]メニュー
            builder.addMenu(R.string.menu_user_show_list, TPIcons.listsView) {
                ShowUserTimelinePresenter(f).showUserLists(snu)
                f.safeCloseCurrentDialog()
            }
        }

        // [リストメンバーに追加/削除]メニュー
        if (snu.user != null) {
            // Adding to a list needs the full user object. Entries that need only the screen name
            // appear even when user is null.
            builder.addMenu(R.string.menu_add_list, TPIcons.addToList) {
                ListMemberPresenter(f).addListMember(snu.user)
                f.safeCloseCurrentDialog()
            }
        }

        // [公式アプリで開く]メニュー
        builder.addMenu(R.string.menu_open_with_official_app, TPIcons.twitter) {
            // Builds the profile URL from the inner screenName string, not from the "@"-prefixed
            // form used by the search entries.
            val uri = TwitterUrlUtil.createTwitterUserUrl(snu.screenName.screenName)
            OpenOfficialAppPresenter(f.requireActivity(), f.logger).openTwitterAppWithConfirm(uri)
        }

        // [@xxxを含むつぶやきを検索]メニュー
        builder.addMenu(R.string.menu_user_reply_search, TPIcons.search) {
            val searchQuery = "@" + snu.screenName
            // Opens the main activity in SEARCH deck mode for the current tab account. The query
            // travels as the "TARGET_DATA" extra, and the conversation search below uses the same
            // extra.
            val intent =
                f.activityProvider.createMainActivityIntent(activity, DeckType.SEARCH, f.tabAccountId)
            intent.putExtra("TARGET_DATA", searchQuery)
            f.startActivity(intent)
            f.safeCloseCurrentDialog()
        }
        // [みとの会話のつぶやきを検索]メニュー
        builder.addMenu(R.string.menu_user_conversation_with_me_search, TPIcons.search) {
            val myName = f.pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName
            val userName = snu.screenName
            // When the menu is for the tab account's own user, nothing happens and the menu is not
            // closed. For example, if the names render as bob for the account and alice for the
            // user, the query is "(to:alice from:bob) OR (to:bob from:alice)".
            if (myName != userName) {
                val searchQuery = "(to:$userName from:$myName) OR (to:$myName from:$userName)"
                val intent =
                    f.activityProvider.createMainActivityIntent(activity, DeckType.SEARCH, f.tabAccountId)
                intent.putExtra("TARGET_DATA", searchQuery)
                f.startActivity(intent)
                f.safeCloseCurrentDialog()
            }
        }

        // (プレミアム版)
        if (!isSearchEdition) {
            // [ユーザの引用ツイートを表示]メニュー
            builder.addMenu(R.string.menu_user_show_quoted_tweets, TPIcons.viewQuoteTweet) {
                ShowUserTimelinePresenter(f).showUserQuotedTweets(snu)
                f.safeCloseCurrentDialog()
            }
        }

        // [フォロー解除]メニュー
        snu.user?.let { user ->
            if (followFollowerIdsRepository.isFollowing(user.id)) {
                builder.addMenu(R.string.unfollow_confirm_title, TPIcons.unfollow) {
                    FollowUnfollowPresenter(f).showFollowOrUnfollowConfirmDialog(false, snu.screenName)
                    f.safeCloseCurrentDialog()
                }
            }
        }

        // [ユーザをミュート]メニュー
        builder.addMenu(R.string.menu_user_mute, TPIcons.mute) {
            MuteUserPresenter(f).confirmUserMute(snu.screenName)
            f.safeCloseCurrentDialog()
        }

        // [ユーザをブロック]メニュー
        snu.user?.let { user ->
            builder.addMenu(R.string.menu_user_block, TPIcons.block) {
                // The lambda runs only through BlockUserPresenter's callback, and only a
                // TimelineFragment host gets onAfterBlockUser. On other hosts the block goes ahead
                // with no follow-up step.
                BlockUserPresenter(f).confirmBlockUser(user) {
                    if (f is TimelineFragment) {
                        f.onAfterBlockUser(user)
                    }
                }
                f.safeCloseCurrentDialog()
            }
        }
        // Every entry must be added before this line, because the dialog is built from the
        // builder's state at create time.
        builder.create().show()
    }
}
