/*
 * Builds a plain-text share message for a Mastodon status and sends it to the system share sheet
 * through the given fragment. share() returns without doing anything when the status or its
 * account is null. Otherwise it joins the author label, the status text with expanded URLs, an
 * optional application line and the status URL, in that order.
 */
package com.fennoria.pf_mst_timeline_fragment_impl.usecase

import android.content.Intent
import com.fennoria.domain.getDisplayNameOrUserName
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import jp.quasatro.util.MyLog
import mastodon4j.api.entity.Status

class ShareMstTweetUseCase(
    private val f: TimelineFragment
) {
    fun share(status: Status?) {
        if (status == null) return
        val account = status.account

        if (account == null) return

        // For acct "alice" with display name "Alice", the label is "@alice(Alice)".
        val userName = "@" + account.acct + "(" + account.getDisplayNameOrUserName() + ")"

        MyLog.dd("共有 [$userName]")

        var shareMessage = userName + "\n"

        // 本文(URL展開済み)
        shareMessage += Mastodon4jUtil.getStatusTextWithExpandedURLs(status)

        // This line is added only when the status carries an application.
        status.application?.let { application ->
            shareMessage += "\n\n" + application.name + "から\n"
        }

        shareMessage += status.url

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareMessage)
        }
        // The intent is launched through the fragment, so the fragment must be attached when
        // share() runs.
        f.startActivity(intent)
    }
}
