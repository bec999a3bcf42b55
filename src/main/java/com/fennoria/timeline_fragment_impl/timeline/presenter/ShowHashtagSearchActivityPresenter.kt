/*
 * Opens the main activity on a search deck for the fragment's account, passing the hashtag with a
 * "#" prefix as TARGET_DATA.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import com.fennoria.domain.DeckType
import com.fennoria.domain.RecentHashtags
import com.fennoria.shared_core.asMainActivityProvider
import com.fennoria.timeline_fragment_api.PagerFragment
import jp.quasatro.util.MyLog

class ShowHashtagSearchActivityPresenter(val f: PagerFragment) {
    fun showHashtagSearchActivity(hashtag: String) {
        MyLog.dd(hashtag)
        val context = f.requireContext()
        val intent = context.asMainActivityProvider().activityProvider
            .createMainActivityIntent(context, DeckType.SEARCH, f.tabAccountId)
        intent.putExtra("TARGET_DATA", "#" + hashtag)
        f.startActivity(intent)

        // Recorded in recent hashtags without the prefix, after the activity is started.
        RecentHashtags.add(hashtag)
    }
}
