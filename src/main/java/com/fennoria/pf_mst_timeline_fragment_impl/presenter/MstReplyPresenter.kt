package com.fennoria.pf_mst_timeline_fragment_impl.presenter

import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

/**
 * Opens the toot composer replying to the toot, addressed to its author and everyone it mentions
 * (the tab account left out).
 */
class MstReplyPresenter(private val f: TimelineFragment) {

    fun replyAll(status: Status, account: Account?) {
        val myId = f.tabAccountIdWIN.accountId.value
        val names = (listOfNotNull(account?.takeIf { it.id != myId }?.acct) +
            status.mentions.filter { it.id != myId }.map { it.acct }).distinct()
        val body = names.joinToString("") { "@$it " }
        val intent = f.activityProvider.createTootComposeActivityIntent(f.requireContext(), f.tabAccountIdWIN)
        intent.putExtra("IN_REPLY_TO_STATUS_ID", status.id)
        intent.putExtra("BODY", body)
        intent.putExtra("INIT_CURSOR_START", body.length)
        intent.putExtra("INIT_CURSOR_END", body.length)
        f.tweetReplyLauncher.launch(intent)
    }
}
