/*
 * Fetches the Mastodon lists for the tab's account as a pageable result. The request runs inside
 * the fragment's instance helper and is wrapped by the view model's request delegate under a label
 * naming the call.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline.usecase

import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineUtil
import mastodon4j.api.Pageable
import mastodon4j.api.entity.MstList

class MstListLoadUseCaseForAddToList(private val f: PagerFragmentImpl) {
    private val logger = f.logger

    suspend fun loadAsync(): Pageable<MstList>? {
        return FragmentCoroutineUtil.runWithMastodonInstanceFragment(f, null) { client ->
            logger.dd("request account id[${f.tabAccountId.value}]")
            // Unlike the remove use case, this passes null instead of a path, plus a false flag.
            f.pagerFragmentViewModel.lastMastodonRequestDelegate.withProfile(null, "getUserListsOwnerships", false) {
                client
                    .lists
                    .lists
                    .execute()
            }
        }
    }
}
