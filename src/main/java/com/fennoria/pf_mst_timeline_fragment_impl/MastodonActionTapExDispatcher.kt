/*
 * Chooses what a tap-ex action does to a toot; only reply, retweet and unofficial retweet do
 * anything, and any other action is logged as a warning.
 */
package com.fennoria.pf_mst_timeline_fragment_impl

import com.fennoria.domain.TapExAction
import com.fennoria.pf_mst_timeline_fragment_impl.presenter.BoostPresenter
import com.fennoria.pf_mst_timeline_fragment_impl.presenter.MstReplyPresenter
import com.fennoria.shared_core.util.Mastodon4jUtil
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

/**
 * Runs a tap-ex action on a toot: data is the row's toot (maybe a boost), status the toot shown.
 */
class MastodonActionTapExDispatcher(
    private val f: MstTimelineFragment,
    private val data: Status,
    private val status: Status,
    private val user: Account?,
) {
    fun doAction(action: TapExAction) {
        when (action) {
            TapExAction.REPLY -> MstReplyPresenter(f).replyAll(status, user)
            // Whether the tab account has boosted it is read from data, which is also what gets
            // unboosted, while a new boost goes on status.
            TapExAction.RETWEET -> if (Mastodon4jUtil.isBoostedByMe(data, f.tabAccountIdWIN)) {
                BoostPresenter(f).unboostWithConfirmDialog(data)
            } else {
                BoostPresenter(f).boostWithConfirmDialogIfNeeded(status)
            }
            // 引用: 本文にトゥートの URL を入れて投稿画面を開く
            TapExAction.UNOFFICIAL_RT -> {
                val intent = f.activityProvider.createTootComposeActivityIntent(f.requireContext(), f.tabAccountIdWIN)
                // The body is a space followed by the toot URL, and with both cursor ends at 0 the
                // caret sits before the space, ahead of the URL.
                intent.putExtra("BODY", " " + status.url)
                intent.putExtra("INIT_CURSOR_START", 0)
                intent.putExtra("INIT_CURSOR_END", 0)
                f.startActivity(intent)
            }
            else -> f.logger.ww("no tap action [$action] on a toot")
        }
    }
}
