package com.fennoria.pf_mst_timeline_fragment_impl.presenter

import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status

/**
 * Opens the text selector on the toot's text (links as their full URL).
 */
class MstSelectCopyContentUseCase(private val f: TimelineFragment) {

    fun selectCopyContent(status: Status, user: Account?) {
        val text = Mastodon4jUtil.getStatusTextWithExpandedURLs(status)
        f.startActivity(f.activityProvider.createTextSelectorActivityIntent(f.requireContext(), text))
    }
}
