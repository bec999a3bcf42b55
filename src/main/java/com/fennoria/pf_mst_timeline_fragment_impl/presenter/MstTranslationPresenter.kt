package com.fennoria.pf_mst_timeline_fragment_impl.presenter

import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.timeline_fragment_impl.timeline.usecase.TranslateUseCase
import mastodon4j.api.entity.Status

/**
 * Translates the toot's text (links as their full URL) as the tweet menu does.
 */
class MstTranslationPresenter(private val f: TimelineFragment) {

    fun translateStatusWithConfirm(status: Status) {
        TranslateUseCase(f).translateWithConfirm(Mastodon4jUtil.getStatusTextWithExpandedURLs(status))
    }
}
